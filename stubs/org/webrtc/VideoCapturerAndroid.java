// Stand-in for WebRTC's VideoCapturerAndroid: a capturer bound to a named camera, capturing nothing.
package org.webrtc;

import cube.rtc.FrameToByteListener;

public class VideoCapturerAndroid {

    // The SDK's own hook for camera snapshots; kept only, as no frames are captured.
    private static volatile FrameToByteListener frameListener;
    private static volatile long frameInterval;

    private int cameraIndex;

    private VideoCapturerAndroid(int cameraIndex) {
        this.cameraIndex = cameraIndex;
    }

    // Null when no camera has this name; the events handler is unused (callers pass null).
    public static VideoCapturerAndroid create(String deviceName, Object eventsHandler, EglBase.Context sharedContext) {
        for (int i = 0; i < CameraEnumerationAndroid.getDeviceCount(); ++i) {
            if (CameraEnumerationAndroid.getDeviceName(i).equals(deviceName)) {
                return new VideoCapturerAndroid(i);
            }
        }
        return null;
    }

    public static void setListener(FrameToByteListener listener, long interval) {
        frameListener = listener;
        frameInterval = interval;
    }

    // Moves to the next camera; the switch handler is unused (callers pass null).
    public void switchCamera(Object switchHandler) {
        int count = CameraEnumerationAndroid.getDeviceCount();
        if (count > 1) {
            this.cameraIndex = (this.cameraIndex + 1) % count;
        }
    }
}
