/*
 * Callbacks through which a signaling worker reports call flow, ICE candidates, media consults,
 * registration and its own start and stop to interested code. Each callback names the worker it
 * came from; SignalingAgent implements this to receive events from its workers and passes itself
 * as that worker when relaying them on.
 */
package cube.impl.signaling;

import cube.impl.media.MediaServiceImpl.MEDIA_OPERATE;
import cube.service.CubeErrorCode;
import cube.service.RegistrationState;
import cube.service.call.CallDirection;

import org.json.JSONObject;

/**
 * 信令代理监听器接口。
 */
public interface SignalingListener {

    public void onCandidate(SignalingWorker worker, String callerNumber, JSONObject iceCandidate);

    public void onEnd(SignalingWorker worker, String peerId);

    public void onFailed(SignalingWorker worker, String callerNumber, CubeErrorCode errorCode);

    public void onIncall(SignalingWorker worker, CallDirection direction, String callerNumber, String sdp);

    public void onInvite(SignalingWorker worker, CallDirection direction, String callerNumber, String sdp);

    public void onMediaConsult(SignalingWorker worker, String peerId, MEDIA_OPERATE operate);

    public void onProgress(SignalingWorker worker, String peerId);

    public void onRegisterStateChanged(SignalingWorker worker, RegistrationState registState);

    public void onRinging(SignalingWorker worker, String peerId);

    public void onStarted(SignalingWorker worker);

    public void onStopped(SignalingWorker worker);
}
