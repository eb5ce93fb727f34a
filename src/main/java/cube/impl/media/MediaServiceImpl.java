package cube.impl.media;

import android.content.Context;
import android.media.AudioManager;
import android.view.SurfaceView;

import cube.impl.call.RTCWorker;
import cube.impl.signaling.SignalingAgent;
import cube.impl.signaling.SignalingListenerAdapter;
import cube.impl.signaling.SignalingWorker;
import cube.service.CubeEngine;
import cube.service.media.MediaProbe;
import cube.service.media.MediaService;
import cube.service.media.VideoRecordListener;
import cube.service.media.VoiceRecordListener;
import cube.service.message.VideoClipMessage;
import cube.service.message.VoiceClipMessage;
import cube.utils.UIHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * 媒体服务实现。
 */
public class MediaServiceImpl extends SignalingListenerAdapter implements MediaService {

    /**
     * 媒体协商操作。
     */
    public enum MEDIA_OPERATE {
        OPEN_VIDEO("video", "open"),
        CLOSE_VIDEO("video", "close");

        public final String media_type;

        public final String media_operate;

        public final int media_ver = 1;

        MEDIA_OPERATE(String type, String operate) {
            this.media_type = type;
            this.media_operate = operate;
        }
    }

    private final Context context;

    private final RTCWorker rtcWorker;

    private final SignalingAgent signalingAgent;

    private final List<MediaProbe> probes = new ArrayList<>();

    public MediaServiceImpl(Context context, RTCWorker rtcWorker, SignalingAgent signalingAgent) {
        this.context = context;
        this.rtcWorker = rtcWorker;
        this.signalingAgent = signalingAgent;
        this.signalingAgent.addListener(this);
    }

    @Override
    public void onMediaConsult(SignalingWorker worker, String peerId, final MEDIA_OPERATE operate) {
        UIHandler.runOnUiThreadAsync(new Runnable() {
            @Override
            public void run() {
                for (MediaProbe probe : new ArrayList<>(probes)) {
                    if (operate == MEDIA_OPERATE.OPEN_VIDEO) {
                        probe.onVideoOpen();
                    } else {
                        probe.onVideoClose();
                    }
                }
            }
        });
    }

    @Override
    public void setVideoEnabled(boolean enabled) {
        this.rtcWorker.setVideoEnabled(enabled);
    }

    @Override
    public boolean isVideoEnabled() {
        return this.rtcWorker.isVideoEnabled();
    }

    @Override
    public void setAudioEnabled(boolean enabled) {
        this.rtcWorker.setAudioEnabled(enabled);
    }

    @Override
    public boolean isAudioEnabled() {
        return this.rtcWorker.isAudioEnabled();
    }

    @Override
    public boolean addMediaProbe(MediaProbe probe) {
        if (null == probe) {
            return false;
        }
        if (!this.probes.contains(probe)) {
            this.probes.add(probe);
        }
        return this.rtcWorker.addMediaProbe(probe);
    }

    @Override
    public boolean removeMediaProbe(MediaProbe probe) {
        this.probes.remove(probe);
        return this.rtcWorker.removeMediaProbe(probe);
    }

    @Override
    public void switchCamera() {
        this.rtcWorker.switchCamera();
    }

    @Override
    public void openSpeaker() {
        getAudioManager().setSpeakerphoneOn(true);
    }

    @Override
    public void closeSpeaker() {
        getAudioManager().setSpeakerphoneOn(false);
    }

    @Override
    public boolean isOpenSpeaker() {
        return getAudioManager().isSpeakerphoneOn();
    }

    private AudioManager getAudioManager() {
        return (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
    }

    @Override
    @Deprecated
    public void setLocalVideoViewPosition(int x, int y, int width, int height) {
        this.rtcWorker.setLocalVideoViewPosition(x, y, width, height);
    }

    @Override
    public boolean displayVideoClipRecording(SurfaceView surfaceView, int facingId) {
        return false;
    }

    @Override
    public boolean switchVideoClipCamera(int facingId) {
        return false;
    }

    @Override
    public boolean startVoiceClipRecording(VoiceRecordListener listener) {
        return false;
    }

    @Override
    public VoiceClipMessage stopVoiceClipRecording() {
        return null;
    }

    @Override
    public void discardVoiceClipRecording() {
    }

    @Override
    public boolean startVideoClipRecording(VideoRecordListener listener) {
        return false;
    }

    @Override
    public VideoClipMessage stopVideoClipRecording() {
        return null;
    }

    @Override
    public void discardVideoClipRecording() {
    }

    @Override
    @Deprecated
    public void openLocalVideo() {
        this.rtcWorker.openLocalVideo();
    }

    @Override
    @Deprecated
    public boolean isLocalVideoClosed() {
        return this.rtcWorker.isLocalVideoClosed();
    }

    @Override
    @Deprecated
    public void closeLocalVideo() {
        this.rtcWorker.closeLocalVideo();
    }

    @Override
    @Deprecated
    public void openLocalVocie() {
        this.rtcWorker.openLocalVocie();
    }

    @Override
    @Deprecated
    public boolean isLocalVoiceClosed() {
        return this.rtcWorker.isLocalVoiceClosed();
    }

    @Override
    @Deprecated
    public void closeLocalVoice() {
        this.rtcWorker.closeLocalVoice();
    }

    @Override
    @Deprecated
    public void openVideo() {
        this.signalingAgent.sendMediaConsult(CubeEngine.getInstance().getSession().getCallPeer().getCubeId(), MEDIA_OPERATE.OPEN_VIDEO);
    }

    @Override
    @Deprecated
    public void closeVideo() {
        this.signalingAgent.sendMediaConsult(CubeEngine.getInstance().getSession().getCallPeer().getCubeId(), MEDIA_OPERATE.CLOSE_VIDEO);
    }
}
