// Stand-in for WebRTC's MediaCodecVideoEncoder: reports no hardware video encoders.
package org.webrtc;

public class MediaCodecVideoEncoder {

    private MediaCodecVideoEncoder() {
    }

    /**
     * Always false here. WebRTC checks the device's MediaCodec encoders.
     */
    public static boolean isVp8HwSupported() {
        return false;
    }

    public static boolean isVp9HwSupported() {
        return false;
    }

    public static boolean isH264HwSupported() {
        return false;
    }
}
