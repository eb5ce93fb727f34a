package cube.rtc;

class RTCWorkerImplClosure5 implements Runnable {
    final RTCWorkerImpl worker;

    RTCWorkerImplClosure5(RTCWorkerImpl worker) {
        this.worker = worker;
    }

    public void run() {
        this.worker.videoSource.stop();
        this.worker.videoSourceStopped = true;
    }
}
