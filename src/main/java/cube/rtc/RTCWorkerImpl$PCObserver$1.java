package cube.rtc;

import org.webrtc.IceCandidate;

class RTCWorkerImpl$PCObserver$1 implements Runnable {
    final RTCWorkerImpl$PCObserver observer;
    private final IceCandidate candidate;

    RTCWorkerImpl$PCObserver$1(RTCWorkerImpl$PCObserver observer, IceCandidate candidate) {
        this.observer = observer;
        this.candidate = candidate;
    }

    public void run() {
        if (this.observer.worker.asyncCandidate) {
            this.observer.worker.signalingWorker.sendCandidate(this.observer.worker.target, RTCWorkerImpl.access$4(this.candidate));
        }
    }
}
