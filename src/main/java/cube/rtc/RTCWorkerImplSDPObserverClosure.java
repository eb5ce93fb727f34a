package cube.rtc;

class RTCWorkerImplSDPObserverClosure implements Runnable {
    final SDPObserver observer;

    RTCWorkerImplSDPObserverClosure(SDPObserver observer) {
        this.observer = observer;
    }

    public void run() {
        if (null != this.observer.worker.pc) {
            this.observer.worker.pc.setLocalDescription(this.observer.worker.sdpObserver, this.observer.worker.localSdp);
            this.observer.worker.sdpCreated = true;

            if (this.observer.worker.asyncCandidate) {
                if (this.observer.worker.initiator) {
                    this.observer.worker.signalingWorker.sendInvite(this.observer.worker.target, this.observer.worker.pc.getLocalDescription().description);
                } else if (this.observer.worker.answerAllowed) {
                    this.observer.worker.signalingWorker.sendAnswer(this.observer.worker.target, this.observer.worker.pc.getLocalDescription().description);
                }
            } else if (this.observer.worker.initiator) {
                if (this.observer.worker.rtcICEGatheringCompleted) {
                    this.observer.worker.signalingWorker.sendInvite(this.observer.worker.target, this.observer.worker.pc.getLocalDescription().description);
                }
            } else if (this.observer.worker.answerAllowed && this.observer.worker.rtcICEGatheringCompleted) {
                this.observer.worker.signalingWorker.sendAnswer(this.observer.worker.target, this.observer.worker.pc.getLocalDescription().description);
            }
        }

    }
}
