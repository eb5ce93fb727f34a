// Stand-in for WebRTC's VideoSource: the source a video track is made from; no camera is driven.
package org.webrtc;

public class VideoSource {
    VideoSource() {
    }

    public void stop() {
    }

    public void restart() {
    }

    public void dispose() {
    }
}
