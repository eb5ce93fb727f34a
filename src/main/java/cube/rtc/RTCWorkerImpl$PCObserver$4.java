package cube.rtc;

class RTCWorkerImpl$PCObserver$4 implements Runnable {
    final RTCWorkerImpl$PCObserver observer;

    RTCWorkerImpl$PCObserver$4(RTCWorkerImpl$PCObserver observer) {
        this.observer = observer;
    }

    public void run() {
        this.observer.worker.remoteVideoTrack = null;
    }
}
