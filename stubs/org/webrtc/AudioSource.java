// Stand-in for WebRTC's AudioSource: the source an audio track is made from; no microphone is opened.
package org.webrtc;

public class AudioSource {
    AudioSource() {
    }
}
