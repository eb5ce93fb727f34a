package cube.rtc;

import android.os.SystemClock;

import cube.impl.call.RTCWorkerDelegate;
import cube.service.CubeErrorCode;

import java.util.Iterator;

import org.webrtc.MediaStream;
import org.webrtc.VideoRenderer;

class RTCWorkerImpl$PCObserver$3 implements Runnable {
    final RTCWorkerImpl$PCObserver observer;
    private final MediaStream stream;

    RTCWorkerImpl$PCObserver$3(RTCWorkerImpl$PCObserver observer, MediaStream stream) {
        this.observer = observer;
        this.stream = stream;
    }

    public void run() {
        if (null != this.observer.worker.pc) {
            if (this.stream.audioTracks.size() > 1 || this.stream.videoTracks.size() > 1) {
                this.observer.worker.reportError(CubeErrorCode.TransportError, "Weird-looking stream: ");
                return;
            }

            // Give the remote view a moment to be created
            if (null == this.observer.worker.remoteRender && this.stream.videoTracks.size() == 1) {
                SystemClock.sleep(1000);
            }

            if (this.stream.videoTracks.size() == 1 && null != this.observer.worker.remoteRender) {
                this.observer.worker.remoteVideoTrack = this.stream.videoTracks.get(0);
                this.observer.worker.remoteVideoTrack.setEnabled(true);
                this.observer.worker.remoteVideoTrack.addRenderer(new VideoRenderer(this.observer.worker.remoteRender));
                this.observer.worker.updateVideoView();
            }
            if (this.observer.worker.delegates.size() > 0) {
                Iterator iterator = this.observer.worker.delegates.iterator();

                while (iterator.hasNext()) {
                    RTCWorkerDelegate delegate = (RTCWorkerDelegate) iterator.next();
                    delegate.didReceiveRemoteStream(this.observer.worker);
                }
            }
        }

    }
}
