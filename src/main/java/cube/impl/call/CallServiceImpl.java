package cube.impl.call;

import android.view.View;

import cube.impl.signaling.SignalingAgent;
import cube.impl.signaling.SignalingMessage;
import cube.impl.signaling.SignalingWorker;
import cube.service.CubeEngine;
import cube.service.CubeErrorCode;
import cube.service.Session;
import cube.service.call.CallDirection;
import cube.service.call.CallListener;
import cube.service.call.CallService;
import cube.utils.Log;
import cube.utils.UIHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 通话服务实现。
 */
public class CallServiceImpl extends CallServiceAdapter implements CallService {

    private static final long CALL_TIMEOUT = 60 * 1000;

    private static final long ANSWER_TIMEOUT = 30 * 1000;

    private static final long TERMINATE_TIMEOUT = 10 * 1000;

    final SignalingAgent signalingAgent;

    final RTCWorker rtcWorker;

    final List<CallListener> callListeners = new ArrayList<>();

    private CallServiceImpl$CallTimeoutTask callTimeoutTask = null;

    private CallServiceImpl$AnswerTimeoutTask answerTimeoutTask = null;

    private CallServiceImpl$TerminateTimeoutTask terminateTimeoutTask = null;

    public CallServiceImpl(SignalingAgent signalingAgent, RTCWorker rtcWorker) {
        this.signalingAgent = signalingAgent;
        this.rtcWorker = rtcWorker;

        this.signalingAgent.addListener(this);
        if (null != this.rtcWorker) {
            this.rtcWorker.addDelegate(this);
        }
    }

    @Override
    public void addCallListener(CallListener listener) {
        if (null != listener && !this.callListeners.contains(listener)) {
            this.callListeners.add(listener);
        }
    }

    @Override
    public void removeCallListener(CallListener listener) {
        this.callListeners.remove(listener);
    }

    @Override
    public boolean makeCall(String callee, boolean video) {
        Session session = CubeEngine.getInstance().getSession();
        if (null == callee || null == this.rtcWorker || session.isCalling()) {
            return false;
        }

        session.setVideoEnabled(video);
        session.getCallPeer().setCubeId(callee);
        session.setConference(callee.length() == 4);

        if (!this.rtcWorker.startTask(this.signalingAgent, true, callee, video)) {
            Log.e("Start offer task failed");
            return false;
        }

        releaseCallTimer();
        this.callTimeoutTask = new CallServiceImpl$CallTimeoutTask(this);
        UIHandler.postDelayed(this.callTimeoutTask, CALL_TIMEOUT);
        return true;
    }

    @Override
    public boolean answerCall() {
        Session session = CubeEngine.getInstance().getSession();
        if (null == this.rtcWorker || !session.isCalling() || session.getCallDirection() != CallDirection.Incoming) {
            return false;
        }

        if (!this.rtcWorker.startTask(this.signalingAgent, false, session.getCallPeer().getCubeId(), session.getVideoEnabled())) {
            Log.e("Start answer task failed");
            return false;
        }

        releaseAnswerTimer();
        this.answerTimeoutTask = new CallServiceImpl$AnswerTimeoutTask(this);
        UIHandler.postDelayed(this.answerTimeoutTask, ANSWER_TIMEOUT);
        return true;
    }

    @Override
    public boolean terminateCall() {
        Session session = CubeEngine.getInstance().getSession();
        String peer = session.getCallPeer().getCubeId();
        if (!session.isCalling()) {
            return false;
        }

        if (!this.signalingAgent.sendTerminate(peer)) {
            // 信令未建立，直接结束本地通话
            UIHandler.runOnUiThreadAsync(new CallServiceImplClosure9(this, peer));
            return true;
        }

        releaseTerminateTimer();
        this.terminateTimeoutTask = new CallServiceImpl$TerminateTimeoutTask(this);
        UIHandler.postDelayed(this.terminateTimeoutTask, TERMINATE_TIMEOUT);
        return true;
    }

    @Override
    public View getLocalView() {
        return (null != this.rtcWorker) ? this.rtcWorker.getLocalView() : null;
    }

    @Override
    public View getRemoteView() {
        return (null != this.rtcWorker) ? this.rtcWorker.getRemoteView() : null;
    }

    @Override
    @Deprecated
    public View getVideoView() {
        return (null != this.rtcWorker) ? this.rtcWorker.getVideoView() : null;
    }

    @Override
    public void onInvite(SignalingWorker worker, CallDirection direction, String peer, String sdp) {
        UIHandler.runOnUiThreadAsync(new CallServiceImplClosure6(this, direction, peer, sdp, worker));
    }

    @Override
    public void onRinging(SignalingWorker worker, String peer) {
        UIHandler.runOnUiThreadAsync(new CallServiceImplClosure7(this, peer));
    }

    @Override
    public void onIncall(SignalingWorker worker, CallDirection direction, String peer, String sdp) {
        if (direction == CallDirection.Outgoing) {
            this.rtcWorker.receiveSignalingMessage(new SignalingMessage(SignalingMessage.INCALL, peer, sdp));
        }

        releaseCallTimer();
        releaseAnswerTimer();

        UIHandler.runOnUiThreadAsync(new CallServiceImplClosure8(this));
    }

    @Override
    public void onProgress(SignalingWorker worker, String peer) {
        UIHandler.runOnUiThreadAsync(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < callListeners.size(); ++i) {
                    callListeners.get(i).onInProgress(CubeEngine.getInstance().getSession());
                }
            }
        });
    }

    @Override
    public void onEnd(SignalingWorker worker, String peer) {
        UIHandler.runOnUiThreadAsync(new CallServiceImplClosure9(this, peer));
    }

    @Override
    public void onFailed(SignalingWorker worker, final String peer, final CubeErrorCode code) {
        UIHandler.runOnUiThreadAsync(new Runnable() {
            @Override
            public void run() {
                fireCallFailed(peer, code);
            }
        });
    }

    @Override
    public void onCandidate(SignalingWorker worker, final String peer, final JSONObject candidate) {
        // 与 invite 同在 UI 线程进入 RTC 队列
        UIHandler.runOnUiThreadAsync(new Runnable() {
            @Override
            public void run() {
                rtcWorker.receiveSignalingMessage(new SignalingMessage(SignalingMessage.CANDIDATE, peer, candidate));
            }
        });
    }

    @Override
    public void didErrorWithMessage(RTCWorker worker, final CubeErrorCode code) {
        final String peer = CubeEngine.getInstance().getSession().getCallPeer().getCubeId();
        Log.e("RTC error: " + code);
        UIHandler.runOnUiThreadAsync(new Runnable() {
            @Override
            public void run() {
                fireCallFailed(peer, code);
                terminateCall();
            }
        });
    }

    @Override
    public void didReceiveRemoteStream(RTCWorker worker) {
        Log.i("CallService", "Remote stream received");
    }

    @Override
    public void didReceiveSignaling(RTCWorker worker, String peer) {
        Log.i("CallService", "Signaling queued for " + peer);
    }

    void fireCallFailed(String peer, CubeErrorCode code) {
        Log.e("Call failed: " + peer + " " + code);
        for (int i = 0; i < this.callListeners.size(); ++i) {
            this.callListeners.get(i).onCallFailed(CubeEngine.getInstance().getSession(), code);
        }
    }

    boolean checkVideoEnabled(String sdp) {
        return null != sdp && sdp.contains("m=video");
    }

    void reSetCallStatus() {
        Session session = CubeEngine.getInstance().getSession();
        session.updateCalling(false);
        session.setCallDirection(CallDirection.None);
        session.setConference(false);
        session.setVideoEnabled(false);
    }

    void releaseCallTimer() {
        if (null != this.callTimeoutTask) {
            UIHandler.removeCallbacks(this.callTimeoutTask);
            this.callTimeoutTask = null;
        }
    }

    void releaseAnswerTimer() {
        if (null != this.answerTimeoutTask) {
            UIHandler.removeCallbacks(this.answerTimeoutTask);
            this.answerTimeoutTask = null;
        }
    }

    void releaseTerminateTimer() {
        if (null != this.terminateTimeoutTask) {
            UIHandler.removeCallbacks(this.terminateTimeoutTask);
            this.terminateTimeoutTask = null;
        }
    }
}
