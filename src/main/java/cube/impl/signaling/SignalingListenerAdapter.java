/*
 * Gives every SignalingListener callback an empty body, so a subclass overrides only the events it
 * cares about. The class is abstract but none of its methods are, and any event that is not
 * overridden is silently dropped.
 */
package cube.impl.signaling;

import cube.impl.media.MediaServiceImpl.MEDIA_OPERATE;
import cube.service.CubeErrorCode;
import cube.service.RegistrationState;
import cube.service.call.CallDirection;

import org.json.JSONObject;

/**
 * 信令监听器适配器。
 */
public abstract class SignalingListenerAdapter implements SignalingListener {

    @Override
    public void onCandidate(SignalingWorker worker, String callerNumber, JSONObject iceCandidate) {

    }

    @Override
    public void onEnd(SignalingWorker worker, String peerId) {

    }

    /**
     * A subclass that needs to react to failures must override this, since the default discards
     * the error code.
     */
    @Override
    public void onFailed(SignalingWorker worker, String callerNumber, CubeErrorCode errorCode) {

    }

    @Override
    public void onIncall(SignalingWorker worker, CallDirection direction, String callerNumber, String sdp) {

    }

    @Override
    public void onInvite(SignalingWorker worker, CallDirection direction, String callerNumber, String sdp) {

    }

    @Override
    public void onMediaConsult(SignalingWorker worker, String peerId, MEDIA_OPERATE operate) {

    }

    @Override
    public void onProgress(SignalingWorker worker, String peerId) {

    }

    @Override
    public void onRegisterStateChanged(SignalingWorker worker, RegistrationState registState) {

    }

    @Override
    public void onRinging(SignalingWorker worker, String peerId) {

    }

    @Override
    public void onStarted(SignalingWorker worker) {

    }

    @Override
    public void onStopped(SignalingWorker worker) {

    }
}
