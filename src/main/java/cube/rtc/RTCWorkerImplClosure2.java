package cube.rtc;

import org.webrtc.PeerConnectionFactory;

class RTCWorkerImplClosure2 implements Runnable {
    final RTCWorkerImpl worker;

    RTCWorkerImplClosure2(RTCWorkerImpl worker) {
        this.worker = worker;
    }

    public void run() {
        if (null != this.worker.factory) {
            this.worker.factory.dispose();
            this.worker.factory = null;
        }

        PeerConnectionFactory.stopInternalTracingCapture();
        PeerConnectionFactory.shutdownInternalTracer();
    }
}
