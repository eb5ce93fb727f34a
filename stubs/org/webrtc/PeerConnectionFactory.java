// Stand-in for WebRTC's PeerConnectionFactory: makes stand-in connections, streams, sources and tracks.
package org.webrtc;

import android.content.Context;

import java.util.List;

public class PeerConnectionFactory {

    public PeerConnectionFactory(Options options) {
    }

    public static boolean initializeAndroidGlobals(Context context, boolean initializeAudio, boolean initializeVideo,
            boolean videoHwAcceleration) {
        // Always true here without using the context; WebRTC's reports whether the native globals
        // were set up.
        return true;
    }

    public static void stopInternalTracingCapture() {
    }

    public static void shutdownInternalTracer() {
    }

    public void setVideoHwAccelerationOptions(EglBase.Context localEglContext, EglBase.Context remoteEglContext) {
    }

    // ICE servers and constraints do not change the stand-in's loopback behaviour.
    public PeerConnection createPeerConnection(List<PeerConnection.IceServer> iceServers, MediaConstraints constraints,
            PeerConnection.Observer observer) {
        return new PeerConnection(observer);
    }

    public MediaStream createLocalMediaStream(String label) {
        return new MediaStream(label);
    }

    public AudioSource createAudioSource(MediaConstraints constraints) {
        return new AudioSource();
    }

    public AudioTrack createAudioTrack(String id, AudioSource source) {
        return new AudioTrack(id);
    }

    // The capturer may be null when no camera opened.
    public VideoSource createVideoSource(VideoCapturerAndroid capturer, MediaConstraints constraints) {
        // The capturer is ignored, so nothing is captured, unlike WebRTC, whose source starts
        // capturing from it.
        return new VideoSource();
    }

    public VideoTrack createVideoTrack(String id, VideoSource source) {
        return new VideoTrack(id);
    }

    public void dispose() {
    }

    public static class Options {
        public int networkIgnoreMask;
    }
}
