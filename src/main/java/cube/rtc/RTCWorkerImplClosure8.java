package cube.rtc;

class RTCWorkerImplClosure8 implements Runnable {
    final RTCWorkerImpl worker;

    RTCWorkerImplClosure8(RTCWorkerImpl worker) {
        this.worker = worker;
    }

    public void run() {
        this.worker.switchCameraInternal();
    }
}
