/*
 * Declares what a call's real-time media engine offers: a session started with a Context and video
 * flag, per-call tasks tied to a SignalingWorker, ICE server setup, audio and video toggles, media
 * probes and the views for local and remote video. Results come back through the RTCWorkerDelegate
 * instances added with addDelegate.
 */
package cube.impl.call;

import android.content.Context;
import android.view.View;

import cube.impl.signaling.SignalingMessage;
import cube.impl.signaling.SignalingWorker;
import cube.service.media.MediaProbe;

import java.util.List;

public interface RTCWorker {

	void start(Context context, boolean hasVideo);

	void stop();

	boolean startTask(SignalingWorker worker, boolean isInitiator, String calleeNumber, boolean video);

    /**
     * Same call as the four-argument startTask, with audio and video codec names passed in as
     * well.
     */
    boolean startTask(SignalingWorker worker, boolean initiator, String calleeNumber, boolean video, String audioCodec, String videoCodec);

	void stopTask();

	void addDelegate(RTCWorkerDelegate delegate);

	/**
	 * STUN and TURN endpoints are given together, with the TURN credentials, in one call.
	 */
	void addICEServer(String stunHost, int stunPort, String turnHost, int turnPort, String turnUser, String turnPassword);

	void receiveSignalingMessage(SignalingMessage message);

	void onAudioManagerChangedState();

	boolean isAudioEnabled();

	void setAudioEnabled(boolean enable);

    void setAsyncCandidateEnabled(boolean enabled);

	boolean isVideoEnabled();

	void setVideoEnabled(boolean enable);

	boolean isLocalVideoClosed();

	/**
	 * openLocalVideo, closeLocalVideo and getVideoView are deprecated, while isLocalVideoClosed is
	 * not.
	 */
	@Deprecated
	void openLocalVideo();

	@Deprecated
	void closeLocalVideo();

	boolean isLocalVoiceClosed();

	void openLocalVocie();

	void closeLocalVoice();

    boolean addMediaProbe(MediaProbe probe);

    List<MediaProbe> getMediaProbe();

    boolean removeMediaProbe(MediaProbe probe);

    boolean enableCapturedCamera(boolean enable, long timeout);

	@Deprecated
	View getVideoView();

	View getLocalView();

	View getRemoteView();

	void setLocalVideoViewPosition(int x, int y, int w, int h);

	void switchCamera();

    void setIceDisabled(boolean disabled);
}
