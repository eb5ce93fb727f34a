// Stand-in for WebRTC's RendererCommon: the scaling types and the renderer events type.
package org.webrtc;

public class RendererCommon {

    private RendererCommon() {
    }

    /**
     * WebRTC also has SCALE_ASPECT_BALANCED.
     */
    public enum ScalingType {
        SCALE_ASPECT_FIT, SCALE_ASPECT_FILL
    }

    // Callers pass only null.
    public interface RendererEvents {
    }
}
