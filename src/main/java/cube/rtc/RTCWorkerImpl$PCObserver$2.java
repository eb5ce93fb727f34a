package cube.rtc;

import cube.impl.call.RTCWorkerDelegate;
import cube.service.CubeErrorCode;
import cube.utils.Log;

import java.util.Iterator;

import org.webrtc.PeerConnection;

class RTCWorkerImpl$PCObserver$2 implements Runnable {
    final RTCWorkerImpl$PCObserver observer;
    private final PeerConnection.IceConnectionState newState;

    RTCWorkerImpl$PCObserver$2(RTCWorkerImpl$PCObserver observer, PeerConnection.IceConnectionState newState) {
        this.observer = observer;
        this.newState = newState;
    }

    public void run() {
        switch (this.newState) {
            case CONNECTED:
                this.observer.worker.releaseConnectErrorTimer();
                break;
            case FAILED:
                this.observer.worker.releaseConnectErrorTimer();
                if (this.observer.worker.delegates.size() > 0) {
                    Log.e("fldy", "releaseConnectErrorTimer==>:");
                    Iterator iterator = this.observer.worker.delegates.iterator();
                    while (iterator.hasNext()) {
                        RTCWorkerDelegate delegate = (RTCWorkerDelegate) iterator.next();
                        delegate.didErrorWithMessage(this.observer.worker, CubeErrorCode.ICEConnectionFailed);
                    }
                }
                break;
            case DISCONNECTED:
                this.observer.worker.createConnectErrorTimer();
                break;
            default:
                break;
        }
    }
}
