package cube.service.call;

import android.view.View;

/**
 * Service to placing, receiving and manipulate call sessions.
 */
public interface CallService {

    /**
     * Add call event listener.
     * @param listener Call listener.
     */
    void addCallListener(CallListener listener);

    /**
     * Remove call event listener.
     * @param listener Call listener.
     */
    void removeCallListener(CallListener listener);

    /**
     * Initiate a call.
     * @param callee Cube calling unique identifier.
     * @param video Set to {@code true} if the caller needs video.
     * @return Returns {@code true} if operation is successful. Otherwise returns {@code false}.
     */
    boolean makeCall(String callee, boolean video);

    /**
     * To answer the incoming call.
     * @return Returns {@code true} if the operation is successful. Otherwise returns {@code false}.
     */
    boolean answerCall();

    /**
     * Terminate current call.
     * @return Returns {@code true} if the operation is successful. Otherwise returns {@code false}.
     */
    boolean terminateCall();

    /**
     * Get local video view from engine video service,
     * {@link org.webrtc.SurfaceViewRenderer} based view.
     *
     * @return Returns {@code View} instance. Return {@code null} when the service was not started.
     */
    View getLocalView();

    /**
     * Get remote video view from engine video service,
     * {@link org.webrtc.SurfaceViewRenderer} based view.
     *
     * @return Returns {@code View} instance. Return {@code null} when the service was not started.
     */
    View getRemoteView();

    /**
     * Get video view from engine to display video.
     * @deprecated use {@link CallService#getLocalView()} and {@link CallService#getRemoteView()}.
     * @return Returns {@code View} instance. Return {@code null} when the service was not started.
     */
    @Deprecated
    View getVideoView();
}
