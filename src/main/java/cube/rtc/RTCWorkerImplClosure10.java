package cube.rtc;

import cube.impl.signaling.SignalingMessage;

class RTCWorkerImplClosure10 implements Runnable {
    final RTCWorkerImpl worker;
    private final SignalingMessage message;

    RTCWorkerImplClosure10(RTCWorkerImpl worker, SignalingMessage message) {
        this.worker = worker;
        this.message = message;
    }

    public void run() {
        this.worker.processSignalingMessage(this.message);
    }
}
