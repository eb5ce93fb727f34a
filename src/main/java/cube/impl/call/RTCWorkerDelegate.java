/*
 * Callbacks an RTCWorker uses to report task start and stop, camera switches, CubeErrorCode
 * errors, remote streams, peer signaling and captured camera bitmaps.
 */
package cube.impl.call;

import android.graphics.Bitmap;

import cube.service.CubeErrorCode;

public interface RTCWorkerDelegate {

    void didStartRTCTask(RTCWorker worker);

    void didStopRTCTask(RTCWorker worker);

    void didCameraSwitch(RTCWorker worker);

    void didErrorWithMessage(RTCWorker worker, CubeErrorCode code);

    void didReceiveRemoteStream(RTCWorker worker);

    void didReceiveSignaling(RTCWorker worker, String peer);

    /**
     * Unlike the other callbacks, this one gets no RTCWorker argument.
     */
    void didCapturedCamera(Bitmap bitmap);
}
