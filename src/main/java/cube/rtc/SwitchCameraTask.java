/*
 * Runnable that defers to the worker's switchCameraInternal when it runs.
 */
package cube.rtc;

class SwitchCameraTask implements Runnable {
    final RTCWorkerImpl worker;

    SwitchCameraTask(RTCWorkerImpl worker) {
        this.worker = worker;
    }

    public void run() {
        this.worker.switchCameraInternal();
    }
}
