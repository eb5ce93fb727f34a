/*
 * Drives one call at a time through the shared Session held by CubeEngine. makeCall and answerCall
 * start an RTCWorker task and arm a timeout, and terminateCall sends a terminate and arms another.
 * Signaling callbacks from SignalingAgent become Runnable tasks posted through UIHandler, which
 * update the Session, feed invite, ringing and candidate messages to the RTCWorker and notify the
 * CallListeners. onIncall and CallEndTask cancel pending timers. CallEndTask also stops the RTC
 * task, quits a conference and resets the session last.
 */
package cube.impl.call;

import android.view.View;

import cube.impl.conference.ConferenceServiceImpl;
import cube.impl.message.FileTransferUtils;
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

    /**
     * 60 000 ms to wait after makeCall before CallTimeoutTask fires; removed by onIncall or
     * CallEndTask.
     */
    private static final long CALL_TIMEOUT = 60 * 1000;

    /**
     * 30 000 ms to wait after answerCall for the connection; removed by onIncall or CallEndTask.
     */
    private static final long ANSWER_TIMEOUT = 30 * 1000;

    /**
     * 10 000 ms to wait after a terminate was sent; removed by CallEndTask.
     */
    private static final long TERMINATE_TIMEOUT = 10 * 1000;

    /**
     * The constructor registers this service as its listener, so invite, ringing, incall, end,
     * failure and candidate callbacks arrive here.
     */
    final SignalingAgent signalingAgent;

    /**
     * May be null; makeCall and answerCall then return false, and the view getters return null.
     */
    final RTCWorker rtcWorker;

    /**
     * Plain list read by index from the posted tasks; addCallListener refuses null and duplicates.
     */
    final List<CallListener> callListeners = new ArrayList<>();

    /**
     * Each timer field holds the pending Runnable so its release method can remove it from
     * UIHandler; null means no timer is armed.
     */
    private CallTimeoutTask callTimeoutTask = null;

    private AnswerTimeoutTask answerTimeoutTask = null;

    private TerminateTimeoutTask terminateTimeoutTask = null;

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
        // Refuses a null callee, a missing RTC worker, or a second call while the session is
        // already calling.
        if (null == callee || null == this.rtcWorker || session.isCalling()) {
            return false;
        }

        session.setVideoEnabled(video);
        session.getCallPeer().setCubeId(callee);
        // A callee of exactly four characters marks the session as a conference, e.g. "1234" sets
        // it true and "12345" false.
        session.setConference(callee.length() == 4);

        // true starts the offer side toward the callee, matching the log below.
        if (!this.rtcWorker.startTask(this.signalingAgent, true, callee, video)) {
            Log.e("Start offer task failed");
            return false;
        }

        // An old timer is removed first, so at most one CallTimeoutTask is pending.
        releaseCallTimer();
        this.callTimeoutTask = new CallTimeoutTask(this);
        UIHandler.postDelayed(this.callTimeoutTask, CALL_TIMEOUT);
        return true;
    }

    @Override
    public boolean answerCall() {
        Session session = CubeEngine.getInstance().getSession();
        // Only an incoming call that NewCallTask has already marked as calling can be answered.
        if (null == this.rtcWorker || !session.isCalling() || session.getCallDirection() != CallDirection.Incoming) {
            return false;
        }

        // Reuses the peer id and video flag stored by NewCallTask; false starts the answer side.
        if (!this.rtcWorker.startTask(this.signalingAgent, false, session.getCallPeer().getCubeId(), session.getVideoEnabled())) {
            Log.e("Start answer task failed");
            return false;
        }

        releaseAnswerTimer();
        this.answerTimeoutTask = new AnswerTimeoutTask(this);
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

        // If the terminate cannot be sent, the call ends locally at once and no timer is armed.
        // Otherwise the end waits for onEnd, and TerminateTimeoutTask resends after 10 s if the
        // agent still reports a call.
        if (!this.signalingAgent.sendTerminate(peer)) {
            // 信令未建立，直接结束本地通话
            UIHandler.runOnUiThreadAsync(new CallEndTask(this, peer));
            return true;
        }

        releaseTerminateTimer();
        this.terminateTimeoutTask = new TerminateTimeoutTask(this);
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
        // Each signaling callback posts its work through UIHandler.runOnUiThreadAsync, so session
        // updates and listener calls run there, not on the caller's thread.
        UIHandler.runOnUiThreadAsync(new NewCallTask(this, direction, peer, sdp, worker));
    }

    @Override
    public void onRinging(SignalingWorker worker, String peer) {
        UIHandler.runOnUiThreadAsync(new RingingTask(this, peer));
    }

    @Override
    public void onIncall(SignalingWorker worker, CallDirection direction, String peer, String sdp) {
        // Only for an outgoing call is the peer's SDP passed to the RTC worker here; an incoming
        // SDP went in with the INVITE in NewCallTask.
        if (direction == CallDirection.Outgoing) {
            this.rtcWorker.receiveSignalingMessage(new SignalingMessage(SignalingMessage.INCALL, peer, sdp));
        }

        // Both timers are removed right away on the callback thread, before the posted task tells
        // listeners about the connection.
        releaseCallTimer();
        releaseAnswerTimer();

        UIHandler.runOnUiThreadAsync(new ConnectedTask(this));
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
        UIHandler.runOnUiThreadAsync(new CallEndTask(this, peer));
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
        // The peer is read now on the callback thread and captured for the posted task.
        final String peer = CubeEngine.getInstance().getSession().getCallPeer().getCubeId();
        Log.e("RTC error: " + code);
        UIHandler.runOnUiThreadAsync(new Runnable() {
            @Override
            public void run() {
                fireCallFailed(peer, code);
                // Listeners hear the failure first, then the normal terminate path runs;
                // terminateCall returns false if the session is no longer calling.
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

    /**
     * Every listener receives the shared session and the code; run by the posted tasks.
     */
    void fireCallFailed(String peer, CubeErrorCode code) {
        Log.e("Call failed: " + peer + " " + code);
        for (int i = 0; i < this.callListeners.size(); ++i) {
            this.callListeners.get(i).onCallFailed(CubeEngine.getInstance().getSession(), code);
        }
    }

    /**
     * Looks for an SDP video media line, e.g. an offer containing "m=video 9 UDP/TLS/RTP/SAVPF 96"
     * gives true, while an audio-only offer or null gives false.
     */
    boolean checkVideoEnabled(String sdp) {
        return null != sdp && sdp.contains("m=video");
    }

    /**
     * Clears calling, direction, conference and video; the peer id and the initiated flag keep
     * their values.
     */
    void reSetCallStatus() {
        Session session = CubeEngine.getInstance().getSession();
        session.updateCalling(false);
        session.setCallDirection(CallDirection.None);
        session.setConference(false);
        session.setVideoEnabled(false);
    }

    /**
     * Does nothing when no timer is armed; nulling the field marks the slot free for the next arm.
     */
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

    static class CallTimeoutTask implements Runnable {

        final CallServiceImpl callService;

        CallTimeoutTask(CallServiceImpl callServiceImpl) {
            this.callService = callServiceImpl;
        }

        @Override
        public void run() {
            Log.e("Call timeout");

            // The terminate goes out only while signaling still reports an active, working call,
            // but the timeout is reported to listeners either way.
            if (callService.signalingAgent.isCalling() && callService.signalingAgent.isWorking()) {
                // 发送取消消息
                callService.signalingAgent.sendTerminate(CubeEngine.getInstance().getSession().getCallPeer().getCubeId());
            }

            // Posted rather than run inline, so listeners hear CallTimeout after this task has
            // already released its timer.
            UIHandler.runOnUiThreadAsync(new CallTimeoutNotifier(this));

            // 释放计时器
            callService.releaseCallTimer();
        }
    }

    /**
     * Reports CallTimeout for the session's current peer through fireCallFailed, holding the
     * timeout task only to reach the service.
     */
    static class CallTimeoutNotifier implements Runnable {

        final CallTimeoutTask timeoutTask;

        CallTimeoutNotifier(CallTimeoutTask task) {
            this.timeoutTask = task;
        }

        @Override
        public void run() {
            this.timeoutTask.callService.fireCallFailed(CubeEngine.getInstance().getSession().getCallPeer().getCubeId(), CubeErrorCode.CallTimeout);
        }
    }

    static class AnswerTimeoutTask implements Runnable {

        final CallServiceImpl callService;

        AnswerTimeoutTask(CallServiceImpl callServiceImpl) {
            this.callService = callServiceImpl;
        }

        @Override
        public void run() {
            Log.e("Answer Call timeout");

            // Unlike the call timeout, no listener is told here: the terminate is sent when
            // applicable and the timer is released.
            if (callService.signalingAgent.isCalling() && callService.signalingAgent.isWorking()) {
                // 发送取消消息
                callService.signalingAgent.sendTerminate(CubeEngine.getInstance().getSession().getCallPeer().getCubeId());
            }

            // 释放计时器
            callService.releaseAnswerTimer();
        }
    }

    static class TerminateTimeoutTask implements Runnable {

        final CallServiceImpl callService;

        TerminateTimeoutTask(CallServiceImpl callServiceImpl) {
            this.callService = callServiceImpl;
        }

        @Override
        public void run() {
            Log.e("Terminate Call timeout");

            // The terminate is resent if the call is still active; this task releases the timer
            // but changes no session fields.
            if (callService.signalingAgent.isCalling() && callService.signalingAgent.isWorking()) {
                // 发送取消消息
                callService.signalingAgent.sendTerminate(CubeEngine.getInstance().getSession().getCallPeer().getCubeId());
            }

            // 释放计时器，重置状态
            callService.releaseTerminateTimer();
        }
    }

    /**
     * 新呼叫。
     */
    static class NewCallTask implements Runnable {

        final CallServiceImpl callService;

        private final CallDirection direction;

        private final String calleeNumber;

        private final String sdp;

        private final SignalingWorker worker;

        NewCallTask(CallServiceImpl callServiceImpl, CallDirection direction, String calleeNumber, String sdp, SignalingWorker worker) {
            this.callService = callServiceImpl;

            this.direction = direction;
            this.calleeNumber = calleeNumber;
            this.sdp = sdp;
            this.worker = worker;
        }

        @Override
        public void run() {
            // Incoming and Outgoing set up the session. Any other direction only logs, yet still
            // reaches the INVITE forwarding and listener notification below.
            if (this.direction == CallDirection.Incoming) { // 来电
                // 判断是否多通道问题
                if (CubeEngine.getInstance().getSession().isCalling()) {
                    // A second invite during a call is rejected with DuplicationException, leaving
                    // the current session untouched.
                    Log.e("New inviting event reviced in calling");
                    if (callService.callListeners.size() > 0) {
                        for (int i = 0; i < callService.callListeners.size(); ++i) {
                            callService.callListeners.get(i).onCallFailed(CubeEngine.getInstance().getSession(), CubeErrorCode.DuplicationException);
                        }
                    }
                    return;
                }

                // 标识激活态，防止多路并发
                CubeEngine.getInstance().getSession().updateCalling(true);
                // 设置来电方向
                CubeEngine.getInstance().getSession().setCallDirection(this.direction);
                // 设置call话务的起始方
                CubeEngine.getInstance().getSession().setInitiated(false);
                // 设置 peer
                CubeEngine.getInstance().getSession().getCallPeer().setCubeId(this.calleeNumber.toString());
                //判断是否为会议呼叫

                if(calleeNumber != null && calleeNumber.length()==4){
                   // Same four-character conference rule as makeCall, e.g. "1234" is a conference.
                   CubeEngine.getInstance().getSession().setConference(true);
                }else{
                   CubeEngine.getInstance().getSession().setConference(false);
                }

                // Without an offer SDP, listeners get WorkerStateException and a terminate goes
                // through the worker that delivered the invite; the session stays marked calling
                // at this point.
                if (sdp == null) {
                    if (callService.callListeners.size() > 0) {
                        for (int i = 0; i < callService.callListeners.size(); ++i) {
                            callService.callListeners.get(i).onCallFailed(CubeEngine.getInstance().getSession(), CubeErrorCode.WorkerStateException);
                        }
                    }

                    this.worker.sendTerminate(this.calleeNumber);
                    return;
                }

                // 判断对方设备是否支持视频
                boolean hasVideo = callService.checkVideoEnabled(this.sdp);
                // Records whether the peer offered video; the session's own flag is derived from
                // it below.
                CubeEngine.getInstance().getSession().getCallPeer().setVideoEnabled(hasVideo);
            }
            else if (this.direction == CallDirection.Outgoing) { // 去电
                // 标识激活态，防止多路并发
                CubeEngine.getInstance().getSession().updateCalling(true);

                // 设置呼叫方向
                CubeEngine.getInstance().getSession().setCallDirection(this.direction);

                // 设置call话务的起始方
                CubeEngine.getInstance().getSession().setInitiated(true);
            }
            else {
                // Unknown directions leave the session as it was but do not stop the steps that
                // follow.
                Log.e("Call direction error!");
            }

            // INVITE is forwarded for every direction after the session fields above are set.
            callService.rtcWorker.receiveSignalingMessage(new SignalingMessage(SignalingMessage.INVITE, this.calleeNumber, this.sdp));

            // 设置视频开关状态
            boolean videoEnabled = (this.direction == CallDirection.Outgoing) ?
                    CubeEngine.getInstance().getSession().getVideoEnabled() : CubeEngine.getInstance().getSession().getCallPeer().getVideoEnabled();
            // An outgoing call keeps the choice made in makeCall, while an incoming one follows
            // the peer's offer, e.g. an offer without m=video turns session video off.
            CubeEngine.getInstance().getSession().setVideoEnabled(videoEnabled);

            // Listeners learn of the call only after the RTC worker has the INVITE and the video
            // flag is final.
            if (callService.callListeners.size() > 0) {
                for (int i = 0; i < callService.callListeners.size(); ++i) {
                    callService.callListeners.get(i).onNewCall(this.direction, CubeEngine.getInstance().getSession());
                }
            }
        }
    }

    /**
     * 收到 180 响铃指令。
     */
    static class RingingTask implements Runnable {

        final CallServiceImpl callService;

        private final String calleeNumber;

        RingingTask(CallServiceImpl callServiceImpl, String calleeNumber) {
            this.callService = callServiceImpl;

            this.calleeNumber = calleeNumber;
        }

        @Override
        public void run() {
            // The RTC worker gets the ringing message before listeners are told.
            callService.rtcWorker.receiveSignalingMessage(new SignalingMessage(SignalingMessage.RINGING, this.calleeNumber));

            if (callService.callListeners.size() > 0) {
                for (int i = 0; i < callService.callListeners.size(); ++i) {
                    callService.callListeners.get(i).onCallRinging(CubeEngine.getInstance().getSession());
                }
            }
        }
    }

    /**
     * 收到 200 OK 连接指令。
     */
    static class ConnectedTask implements Runnable {

        final CallServiceImpl callService;

        ConnectedTask(CallServiceImpl callServiceImpl) {
            this.callService = callServiceImpl;
        }

        @Override
        public void run() {
            if (callService.callListeners.size() > 0) {
                for (int i = 0; i < callService.callListeners.size(); ++i) {
                    callService.callListeners.get(i).onCallConnected(CubeEngine.getInstance().getSession());
                }
            }
        }
    }

    /**
     * 收到 Bye 或发出 Bye、或因异常断开通话。
     */
    static class CallEndTask implements Runnable {

        final CallServiceImpl callService;

        private final String calleeNumber;

        CallEndTask(CallServiceImpl callServiceImpl, String calleeNumber) {
            this.callService = callServiceImpl;

            this.calleeNumber = calleeNumber;
        }

        @Override
        public void run() {
            // RTC is stopped first, then all three timers are removed so none fires after the call
            // has ended.
            callService.rtcWorker.stopTask();

            callService.releaseCallTimer();
            callService.releaseAnswerTimer();
            callService.releaseTerminateTimer();

            // FileTransferUtils.recover runs only when at least one listener is registered.
            if (callService.callListeners.size() > 0) {
                // 结束本地传输
                FileTransferUtils.recover();

                for (int i = 0; i < callService.callListeners.size(); ++i) {
                    callService.callListeners.get(i).onCallEnded(CubeEngine.getInstance().getSession());
                }
            }

            //判断如果为会议的话 则退出
            if (CubeEngine.getInstance().getSession().isConference()) {
                Log.i("fldyc","quit");
                // For a conference, camera capture is turned off and a quit request is sent with
                // the number this task was created with.
                callService.rtcWorker.enableCapturedCamera(false,0);

                ((ConferenceServiceImpl) CubeEngine.getInstance().getConferenceService()).quit(calleeNumber);
            }

            // The reset comes last because the listeners and the isConference check above read the
            // session before it is cleared.
            callService.reSetCallStatus();
        }
    }
}
