/*
 * Restarts the worker's video source and clears the stopped flag; the source must be non-null.
 */
package cube.rtc;

class VideoSourceRestartTask implements Runnable {
    final RTCWorkerImpl worker;

    VideoSourceRestartTask(RTCWorkerImpl worker) {
        this.worker = worker;
    }

    public void run() {
        this.worker.videoSource.restart();
        this.worker.videoSourceStopped = false;
    }
}
