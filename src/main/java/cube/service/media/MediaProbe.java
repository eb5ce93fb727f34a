/*
 * Callbacks for call media quality: the remote video frame rate and size for each uid, frame-rate
 * warnings and recovery within a minimum–maximum range, and video opening or closing.
 */
package cube.service.media;

/**
 * 媒体网络质量监测。用于接收网络通话中的质量信息，例如帧率、网络阻塞等。
 */
public interface MediaProbe {

    void onRemoteVideoFPS(MediaService service, int uid, int fps, int videoWidth, int videoHeight);

    void onFrameRateWarning(MediaService service, int fps, int minFps, int maxFps);

    void onFrameRateRecovering(MediaService service, int fps, int minFps, int maxFps);

    void onVideoOpen();

    void onVideoClose();
}
