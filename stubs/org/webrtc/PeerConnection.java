// Stand-in for WebRTC's PeerConnection: offer/answer as SDP text, one loopback ICE candidate, no media.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class PeerConnection {

    // One engine thread for all connections: observers are called on it, in order.
    private static final Executor engine = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "webrtc-stand-in");
        thread.setDaemon(true);
        return thread;
    });

    private static final String CANDIDATE = "candidate:1 1 udp 2122260223 127.0.0.1 9 typ host";

    private static final String AUDIO_SECTION = "m=audio 9 UDP/TLS/RTP/SAVPF 111 103 0 8\r\n"
            + "c=IN IP4 127.0.0.1\r\n"
            + "a=mid:audio\r\n"
            + "a=sendrecv\r\n"
            + "a=rtpmap:111 opus/48000/2\r\n"
            + "a=rtpmap:103 ISAC/16000\r\n"
            + "a=rtpmap:0 PCMU/8000\r\n"
            + "a=rtpmap:8 PCMA/8000\r\n";

    private static final String VIDEO_SECTION = "m=video 9 UDP/TLS/RTP/SAVPF 100 101 107\r\n"
            + "c=IN IP4 127.0.0.1\r\n"
            + "a=mid:video\r\n"
            + "a=sendrecv\r\n"
            + "a=rtpmap:100 VP8/90000\r\n"
            + "a=rtpmap:101 VP9/90000\r\n"
            + "a=rtpmap:107 H264/90000\r\n";

    private final Observer observer;
    private final long sessionId = System.currentTimeMillis();
    private final List<MediaStream> localStreams = new ArrayList<MediaStream>();
    private final List<IceCandidate> remoteCandidates = new ArrayList<IceCandidate>();
    private volatile SessionDescription localDescription;
    private volatile SessionDescription remoteDescription;
    private volatile boolean disposed = false;

    // Engine-thread state: which descriptions have been applied, and whether ICE is up.
    private boolean localSet = false;
    private boolean remoteSet = false;
    private boolean connected = false;

    PeerConnection(Observer observer) {
        this.observer = observer;
    }

    /**
     * Constraints are ignored here, so the offer always has audio and has video only when a local
     * stream holds a video track; WebRTC's own honours constraints such as OfferToReceiveVideo.
     */
    public void createOffer(final SdpObserver sdpObserver, MediaConstraints constraints) {
        post(() -> sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, buildSdp(true))));
    }

    public void createAnswer(final SdpObserver sdpObserver, MediaConstraints constraints) {
        post(() -> {
            SessionDescription offer = this.remoteDescription;
            if (offer == null || offer.type != SessionDescription.Type.OFFER) {
                sdpObserver.onCreateFailure("No remote offer to answer");
            } else {
                // An answer carries video only when the offer has it too.
                String sdp = buildSdp(hasSection(offer.description, "video"));
                sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdp));
            }
        });
    }

    // Descriptions are stored at once, so a get right after the call sees them; callbacks follow.
    public void setLocalDescription(final SdpObserver sdpObserver, SessionDescription sdp) {
        if (sdp == null || sdp.description == null) {
            post(() -> sdpObserver.onSetFailure("Empty local description"));
            return;
        }
        this.localDescription = sdp;
        post(() -> {
            this.localSet = true;
            sdpObserver.onSetSuccess();
            // WebRTC gathers candidates from the network and the ICE servers, but here one fixed
            // loopback host candidate is reported, and then gathering completes.
            this.observer.onIceCandidate(new IceCandidate("audio", 0, CANDIDATE));
            this.observer.onIceGatheringChange(IceGatheringState.COMPLETE);
            connectWhenReady();
        });
    }

    public void setRemoteDescription(final SdpObserver sdpObserver, SessionDescription sdp) {
        if (sdp == null || sdp.description == null) {
            post(() -> sdpObserver.onSetFailure("Empty remote description"));
            return;
        }
        this.remoteDescription = sdp;
        post(() -> {
            this.remoteSet = true;
            sdpObserver.onSetSuccess();
            connectWhenReady();
        });
    }

    public SessionDescription getLocalDescription() {
        return this.localDescription;
    }

    public SessionDescription getRemoteDescription() {
        return this.remoteDescription;
    }

    /**
     * This always returns true and only stores the candidate, which no later step reads; WebRTC's
     * returns whether the candidate was accepted.
     */
    public boolean addIceCandidate(IceCandidate candidate) {
        this.remoteCandidates.add(candidate);
        return true;
    }

    public void addStream(MediaStream stream) {
        this.localStreams.add(stream);
    }

    /**
     * Unlike WebRTC, which frees the native connection, this only stops callbacks that are still
     * queued from running.
     */
    public void dispose() {
        this.disposed = true;
    }

    private void post(final Runnable task) {
        engine.execute(() -> {
            if (!this.disposed) {
                task.run();
            }
        });
    }

    // With both descriptions applied ICE "connects" and the remote stream arrives, once.
    private void connectWhenReady() {
        // ICE counts as connected as soon as both descriptions are set, with no connectivity
        // checks, unlike WebRTC, whose state follows real checks.
        if (this.connected || !this.localSet || !this.remoteSet) {
            return;
        }
        this.connected = true;
        this.observer.onIceConnectionChange(IceConnectionState.CONNECTED);

        String remote = this.remoteDescription.description;
        MediaStream stream = new MediaStream("remote");
        if (hasSection(remote, "audio")) {
            stream.addTrack(new AudioTrack("remote-audio"));
        }
        if (hasSection(remote, "video")) {
            stream.addTrack(new VideoTrack("remote-video"));
        }
        this.observer.onAddStream(stream);
    }

    private String buildSdp(boolean videoWanted) {
        boolean video = false;
        for (MediaStream stream : this.localStreams) {
            video |= !stream.videoTracks.isEmpty();
        }
        StringBuilder sdp = new StringBuilder();
        sdp.append("v=0\r\n");
        sdp.append("o=- ").append(this.sessionId).append(" 2 IN IP4 127.0.0.1\r\n");
        sdp.append("s=-\r\n");
        sdp.append("t=0 0\r\n");
        sdp.append(AUDIO_SECTION);
        if (videoWanted && video) {
            sdp.append(VIDEO_SECTION);
        }
        return sdp.toString();
    }

    private static boolean hasSection(String sdp, String media) {
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith("m=" + media + " ")) {
                return true;
            }
        }
        return false;
    }

    public static class IceServer {
        final String uri;
        final String username;
        final String password;

        public IceServer(String uri) {
            this(uri, "", "");
        }

        public IceServer(String uri, String username, String password) {
            this.uri = uri;
            this.username = username;
            this.password = password;
        }
    }

    public enum IceConnectionState {
        CONNECTED, DISCONNECTED, FAILED
    }

    public enum IceGatheringState {
        COMPLETE
    }

    // Named by Observer.onSignalingChange only; the stand-in never reports it.
    public enum SignalingState {
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();
    }
}
