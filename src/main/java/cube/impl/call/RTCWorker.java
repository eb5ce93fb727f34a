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

	boolean startTask(SignalingWorker signalingAgent, boolean isOffer, String sessionId, boolean loudspeaker);

    boolean startTask(SignalingWorker signalingAgent, boolean isOffer, String sessionId, boolean loudspeaker, String offerSdp, String offerType);

	void stopTask();

	void addDelegate(RTCWorkerDelegate delegate);

	void addICEServer(String url, int port, String transport, int priority, String username, String password);

	void receiveSignalingMessage(SignalingMessage message);

	void onAudioManagerChangedState();

	boolean isAudioEnabled();

	void setAudioEnabled(boolean enable);

    void setAsyncCandidateEnabled(boolean enabled);

	boolean isVideoEnabled();

	void setVideoEnabled(boolean enable);

	boolean isLocalVideoClosed();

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

    boolean enableCapturedCamera(boolean b,long num);

	@Deprecated
	View getVideoView();

	View getLocalView();

	View getRemoteView();

	void setLocalVideoViewPosition(int x, int y, int w, int h);

	void switchCamera();

    void setIceDisabled(boolean disabled);
}
