package cube.rtc;

class RTCWorkerImplClosure6 implements Runnable {
    final RTCWorkerImpl worker;

    RTCWorkerImplClosure6(RTCWorkerImpl worker) {
        this.worker = worker;
    }

    public void run() {
        this.worker.videoSource.restart();
        this.worker.videoSourceStopped = false;
    }
}
