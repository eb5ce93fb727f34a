// Stand-in for WebRTC's VideoRendererGui: only the SDK's own framerate hook, which it keeps.
package org.webrtc;

import cube.rtc.WebrtcFramerateListener;

public class VideoRendererGui {

    // Nothing is rendered, so no framerate is reported.
    private static volatile WebrtcFramerateListener framerateListener;

    private VideoRendererGui() {
    }

    public static void setFramerateListener(WebrtcFramerateListener listener) {
        framerateListener = listener;
    }
}
