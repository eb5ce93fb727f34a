/*
 * Switches to the other camera only when video is on, at least two cameras exist and a capturer is
 * present; otherwise it logs the state and returns.
 */
package cube.rtc;

import cube.utils.Log;

class SwitchCameraInternalTask implements Runnable {
    final RTCWorkerImpl worker;

    SwitchCameraInternalTask(RTCWorkerImpl worker) {
        this.worker = worker;
    }

    public void run() {
        if (!this.worker.videoEnabled || this.worker.cameraNumber < 2 || null == this.worker.videoCapturer) {
            Log.e("fldy", "Failed to switch camera. Video: " + this.worker.videoEnabled + ". Number of cameras: " + this.worker.cameraNumber);
            return;
        }

        Log.i("fldy", "Switch camera");
        // No completion handler is passed.
        this.worker.videoCapturer.switchCamera(null);
    }
}
