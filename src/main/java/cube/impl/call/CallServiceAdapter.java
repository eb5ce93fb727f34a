/*
 * Gathers the RTC worker delegate and signaling listener callbacks into one abstract base that
 * both kinds of worker can call. Callbacks for registration, media consult, candidates, start and
 * stop, camera switch and captured frames get empty bodies, so a subclass overrides only the ones
 * it needs. Errors, remote streams, signaling and each call-state event stay abstract, so every
 * concrete subclass must handle them.
 */
package cube.impl.call;

import android.graphics.Bitmap;

import cube.impl.media.MediaServiceImpl;
import cube.impl.signaling.SignalingListener;
import cube.impl.signaling.SignalingWorker;
import cube.service.CubeErrorCode;
import cube.service.RegistrationState;
import cube.service.call.CallDirection;

import org.json.JSONObject;

/**
 * 通话服务监听器适配器。
 */
public abstract class CallServiceAdapter implements RTCWorkerDelegate, SignalingListener {

    /**
     * Empty body: registration state changes are ignored unless a subclass overrides this.
     */
    @Override
    public void onRegisterStateChanged(SignalingWorker worker, RegistrationState state) {

    }

    @Override
    public void onMediaConsult(SignalingWorker worker, String fromToken, MediaServiceImpl.MEDIA_OPERATE operate) {

    }

    /**
     * Incoming candidates are dropped by default.
     */
    @Override
    public void onCandidate(SignalingWorker worker, String fromToken, JSONObject candidate) {

    }

    @Override
    public void onStarted(SignalingWorker worker) {

    }

    @Override
    public void onStopped(SignalingWorker worker) {

    }

    @Override
    public void didStartRTCTask(RTCWorker worker) {

    }

    @Override
    public void didStopRTCTask(RTCWorker worker) {

    }

    @Override
    public void didCameraSwitch(RTCWorker worker) {

    }

    /**
     * Re-declaring the interface method as abstract keeps it mandatory for concrete subclasses.
     */
    @Override
    public abstract void didErrorWithMessage(RTCWorker worker, CubeErrorCode errorCode);

    @Override
    public abstract void didReceiveRemoteStream(RTCWorker worker);

    @Override
    public abstract void didReceiveSignaling(RTCWorker worker, String peer);

    @Override
    public abstract void onInvite(SignalingWorker worker, CallDirection callDirection, String callId, String sdp);

    /**
     * Captured camera bitmaps are discarded unless overridden.
     */
    @Override
    public void didCapturedCamera(Bitmap bmp) {

    }

    @Override
    public abstract void onRinging(SignalingWorker worker, String callId);

    @Override
    public abstract void onIncall(SignalingWorker worker, CallDirection callDirection, String callId, String sdp);

    @Override
    public abstract void onProgress(SignalingWorker worker, String callId);

    @Override
    public abstract void onEnd(SignalingWorker worker, String callId);

    /**
     * Call failures carry an error code alongside the call id.
     */
    @Override
    public abstract void onFailed(SignalingWorker worker, String callId, CubeErrorCode errorCode);

}
