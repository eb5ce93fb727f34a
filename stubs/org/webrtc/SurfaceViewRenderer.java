// Stand-in for WebRTC's SurfaceViewRenderer: a SurfaceView that would show a video track; it draws nothing.
package org.webrtc;

import android.content.Context;
import android.view.SurfaceView;

public class SurfaceViewRenderer extends SurfaceView implements VideoRenderer.Callbacks {
    private RendererCommon.ScalingType scalingType = RendererCommon.ScalingType.SCALE_ASPECT_FIT;
    private boolean mirror = false;

    public SurfaceViewRenderer(Context context) {
        super(context);
    }

    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents events) {
    }

    public void setScalingType(RendererCommon.ScalingType scalingType) {
        this.scalingType = scalingType;
    }

    public void setMirror(boolean mirror) {
        this.mirror = mirror;
    }

    /**
     * This frees nothing, while WebRTC's release tears down the EGL renderer.
     */
    public void release() {
    }
}
