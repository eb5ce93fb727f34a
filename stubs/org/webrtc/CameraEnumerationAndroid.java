// Stand-in for WebRTC's CameraEnumerationAndroid: names the Android cameras by index and facing.
package org.webrtc;

import android.hardware.Camera;

@SuppressWarnings("deprecation")
public class CameraEnumerationAndroid {

    private CameraEnumerationAndroid() {
    }

    public static int getDeviceCount() {
        return Camera.getNumberOfCameras();
    }

    // Null when there is no camera at this index.
    public static String getDeviceName(int index) {
        if (index < 0 || index >= getDeviceCount()) {
            return null;
        }
        boolean front = facing(index) == Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Unlike WebRTC, the name leaves out the orientation part, so it reads as "Camera 1,
        // Facing front".
        return "Camera " + index + ", Facing " + (front ? "front" : "back");
    }

    public static String getNameOfFrontFacingDevice() {
        return nameOfFacing(Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    public static String getNameOfBackFacingDevice() {
        return nameOfFacing(Camera.CameraInfo.CAMERA_FACING_BACK);
    }

    private static String nameOfFacing(int facing) {
        for (int i = 0; i < getDeviceCount(); ++i) {
            if (facing(i) == facing) {
                return getDeviceName(i);
            }
        }
        return null;
    }

    private static int facing(int index) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(index, info);
        return info.facing;
    }
}
