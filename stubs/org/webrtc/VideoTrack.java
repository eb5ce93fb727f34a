// Stand-in for WebRTC's VideoTrack: a video track that can be switched on and off, carrying no frames.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class VideoTrack {
    final String id;
    final List<VideoRenderer> renderers = new ArrayList<VideoRenderer>();
    private volatile boolean enabled = true;

    VideoTrack(String id) {
        this.id = id;
    }

    /**
     * Returns nothing here. WebRTC's returns a boolean.
     */
    public void setEnabled(boolean enable) {
        this.enabled = enable;
    }

    public boolean enabled() {
        return this.enabled;
    }

    public void addRenderer(VideoRenderer renderer) {
        this.renderers.add(renderer);
    }
}
