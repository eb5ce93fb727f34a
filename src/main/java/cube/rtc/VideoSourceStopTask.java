/*
 * Stops the worker's video source and sets the stopped flag, which the restart task later clears.
 */
package cube.rtc;

class VideoSourceStopTask implements Runnable {
    final RTCWorkerImpl worker;

    VideoSourceStopTask(RTCWorkerImpl worker) {
        this.worker = worker;
    }

    public void run() {
        this.worker.videoSource.stop();
        this.worker.videoSourceStopped = true;
    }
}
