// Stand-in for WebRTC's DataChannel: named by PeerConnection.Observer only; the stand-in opens none.
package org.webrtc;

public class DataChannel {
    private DataChannel() {
    }
}
