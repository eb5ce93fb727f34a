// Stand-in for WebRTC's AudioTrack: an audio track that can be switched on and off, carrying no sound.
package org.webrtc;

public class AudioTrack {
    final String id;
    private volatile boolean enabled = true;

    AudioTrack(String id) {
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
}
