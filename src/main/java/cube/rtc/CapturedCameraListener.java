/*
 * Forwards each bitmap made from a captured camera frame to every delegate registered on the
 * worker, in the iteration order of the worker's delegate collection.
 */
package cube.rtc;

import android.graphics.Bitmap;

import cube.impl.call.RTCWorkerDelegate;

import java.util.Iterator;

class CapturedCameraListener implements FrameToByteListener {
    final RTCWorkerImpl worker;

    CapturedCameraListener(RTCWorkerImpl worker) {
        this.worker = worker;
    }

    public void onFrameToBitmap(Bitmap bitmap) {
        // With no delegates registered, the frame is simply dropped.
        if (this.worker.delegates.size() > 0) {
            Iterator iterator = this.worker.delegates.iterator();
            while (iterator.hasNext()) {
                RTCWorkerDelegate delegate = (RTCWorkerDelegate) iterator.next();
                delegate.didCapturedCamera(bitmap);
            }
        }
    }
}
