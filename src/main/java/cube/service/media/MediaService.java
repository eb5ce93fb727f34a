/*
 * Controls local media in a call and records short clips. Video and audio can be switched on or
 * off, quality probes can be registered, and the camera and speaker can be toggled. Voice and
 * video clips follow a start, then a stop or a discard: stop returns the message built from the
 * recording, and discard drops it. Methods marked deprecated are older local video and voice
 * toggles and a preview-position setter.
 */
package cube.service.media;

import android.view.SurfaceView;

import cube.service.message.VideoClipMessage;
import cube.service.message.VoiceClipMessage;

public interface MediaService {

    void setVideoEnabled(boolean enabled);

    boolean isVideoEnabled();

    void setAudioEnabled(boolean enabled);

    boolean isAudioEnabled();

    /**
     * Add and remove report their result as a boolean; registered probes receive the MediaProbe
     * callbacks.
     */
    boolean addMediaProbe(MediaProbe probe);

    boolean removeMediaProbe(MediaProbe probe);

    /**
     * 切换摄像头。
     */
    void switchCamera();

    /**
     * 打开扬声器。
     */
    void openSpeaker();

    /**
     * 关闭扬声器。
     */
    void closeSpeaker();

    /**
     * 判断扬声器是否打开。
     *
     * @return 如果扬声器打开返回 {@literal true} 。
     */
    boolean isOpenSpeaker();

    @Deprecated
    void setLocalVideoViewPosition(int x, int y, int width, int height);

    /**
     * 展示正在录制的视频剪辑视窗。
     */
    boolean displayVideoClipRecording(SurfaceView surfaceView, int facingId);

    /**
     * 切换相机。
     */
    boolean switchVideoClipCamera(int facingId);

    /**
     * 开始录制语音剪辑。
     */
    boolean startVoiceClipRecording(VoiceRecordListener listener);

    /**
     * 尝试停止录制的语音剪辑。
     */
    VoiceClipMessage stopVoiceClipRecording();

    /**
     * 丢弃以及录制的语音剪辑，不再尝试发送。
     */
    void discardVoiceClipRecording();

    /**
     * 开始录制视频剪辑。
     */
    boolean startVideoClipRecording(VideoRecordListener listener);

    /**
     * 尝试停止录制的视频剪辑。
     */
    VideoClipMessage stopVideoClipRecording();

    /**
     * 丢弃已经录制的视频剪辑，不再尝试发送。
     */
    void discardVideoClipRecording();

    @Deprecated
    void openLocalVideo();

    @Deprecated
    boolean isLocalVideoClosed();

    @Deprecated
    void closeLocalVideo();

    @Deprecated
    void openLocalVocie();

    @Deprecated
    boolean isLocalVoiceClosed();

    @Deprecated
    void closeLocalVoice();

    @Deprecated
    void openVideo();

    @Deprecated
    void closeVideo();
}
