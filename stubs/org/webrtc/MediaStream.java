// Stand-in for WebRTC's MediaStream: a labelled set of audio and video tracks.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaStream {
    public final List<AudioTrack> audioTracks = new ArrayList<AudioTrack>();
    public final List<VideoTrack> videoTracks = new ArrayList<VideoTrack>();
    final String label;

    MediaStream(String label) {
        this.label = label;
    }

    /**
     * Returns nothing here. WebRTC's returns a boolean.
     */
    public void addTrack(AudioTrack track) {
        this.audioTracks.add(track);
    }

    public void addTrack(VideoTrack track) {
        this.videoTracks.add(track);
    }
}
