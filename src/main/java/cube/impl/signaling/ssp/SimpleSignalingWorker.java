/*
 * Drives call signaling over a cellcloud TalkService connection to the "CubeSignaling" cellet.
 * Outbound requests are built as ActionDialect messages and sent with talk, while replies and peer
 * requests arrive through dialogue, which dispatches them by action name to the process handlers.
 * The handlers and send methods share one mutable call context (state, direction and peerNumber)
 * plus the registration state, and report every change to the single SignalingListener. register
 * stores the credentials so that contacted and onTimeTick can log in again later. Two timers bound
 * waiting: a lost or quitted connection schedules dispose after ten seconds, and reply schedules a
 * twenty-second task.
 */
package cube.impl.signaling.ssp;

import android.content.Context;

import cube.core.EngineRoot;
import cube.impl.media.MediaServiceImpl.MEDIA_OPERATE;
import cube.impl.signaling.SignalingListener;
import cube.impl.signaling.SignalingState;
import cube.impl.signaling.SignalingWorker;
import cube.service.CubeEngine;
import cube.service.CubeErrorCode;
import cube.service.RegistrationState;
import cube.service.Version;
import cube.service.call.CallDirection;
import cube.utils.Log;
import cube.utils.Utils;

import java.util.Timer;

import net.cellcloud.talk.Primitive;
import net.cellcloud.talk.TalkFailureCode;
import net.cellcloud.talk.TalkListener;
import net.cellcloud.talk.TalkService;
import net.cellcloud.talk.TalkServiceFailure;
import net.cellcloud.talk.dialect.ActionDialect;
import net.cellcloud.talk.dialect.Dialect;

import org.json.JSONException;
import org.json.JSONObject;

public final class SimpleSignalingWorker implements SignalingWorker, TalkListener {

    /**
     * Static, so it is shared by every instance; onConnectionChange sets it and onTimeTick
     * re-registers only while it is true.
     */
    private static boolean isNetworkAvailabl = true;

    /** 信令侦听器。 */
    private SignalingListener listener;

    /** 认证使用的账号。 */
    private String name = null;

    /** 认证使用的密码。 */
    private String password = null;

    /** 注册状态。 */
    private RegistrationState regState = RegistrationState.RegistrationNone;

    /** 状态。 */
    private SignalingState state = SignalingState.None;

    /** 呼叫方向。 */
    private CallDirection direction = CallDirection.None;

    /** 对端号码。 */
    private String peerNumber = null;

    /**
     * Non-null only while a reconnect wait is pending; createWaitTimer leaves an existing one
     * alone and releaseWaitTimer cancels and clears it, so at most one wait runs at a time.
     */
    private Timer waitReconnectTimer;

    /**
     * Follows the same create-once, release-to-null pattern as the wait timer; reply starts it,
     * and it is cancelled when the peer's reply action arrives or on stop.
     */
    private Timer replyTimer;

    /**
     * 构造函数。
     */
    public SimpleSignalingWorker() {
    }

    /**
     * Schedules a ReplyTimeoutTask 20 000 ms ahead; a second call before release does nothing, so
     * repeated reply calls neither stack timers nor restart the countdown.
     */
    private void createReplyTimer() {
        if (null == this.replyTimer) {
            this.replyTimer = new Timer();
            this.replyTimer.schedule(new ReplyTimeoutTask(this), 1000 * 20);
        }
    }

    /**
     * Schedules dispose 10 000 ms ahead; if contacted arrives first it releases the timer and
     * dispose never runs.
     */
    private void createWaitTimer() {
        if (null == this.waitReconnectTimer) {
            this.waitReconnectTimer = new Timer();
            this.waitReconnectTimer.schedule(new WaitConnectServerTask(this), 1000 * 10);
        }
    }

    /**
     * Tears down the session after a reconnect wait expires or on logout-ack. Cleared is reported
     * only if credentials are still stored and the registration is not already cleared, so after
     * unregister, which nulls the credentials, no second event is sent.
     */
    final void dispose() {
        if (null != this.name && null != this.password
                && this.regState != RegistrationState.RegistrationCleared) {
            this.regState = RegistrationState.RegistrationCleared;

            if (null != this.listener) {
                this.listener.onRegisterStateChanged(this, this.regState);
            }
        }

        // 判断状态
        if (this.state != SignalingState.None) {
            // The state passes through End while onEnd runs and only then returns to None, with
            // the peer and direction cleared, so a new invite can be accepted.
            this.state = SignalingState.End;
            if (null != this.listener) {
                this.listener.onEnd(this, this.peerNumber);
            }
            this.state = SignalingState.None;
            this.peerNumber = null;
            this.direction = CallDirection.None;
        }
    }

    /**
     * True when the engine's current session exists and has a Cube id; the result is written to
     * EngineRoot.autosign before each automatic re-login.
     */
    private boolean isAutoSign() {
        if (CubeEngine.getInstance().getSession() != null &&
                CubeEngine.getInstance().getSession().getCubeId() != null){
            return true;
        }else{
            return  false;
        }
    }

    /**
     * The callee accepted our invite. Only an outgoing call moves to Incall and hands the callee's
     * SDP to the listener; an answer on an incoming call, or with no call, is ignored.
     */
    private void processAnswer(ActionDialect dialect) {
        if (this.direction == CallDirection.Outgoing) {
            String callee = dialect.getParamAsString("callee");
            String sdp = dialect.getParamAsString("sdp");

            // 调整状态
            this.state = SignalingState.Incall;
            if (null != this.listener) {
                this.listener.onIncall(this, this.direction, callee, sdp);
            }
        }
    }

    /**
     * Confirms our own answer. On success an incoming call moves to Incall, and the listener gets
     * a null SDP here, unlike in processAnswer.
     */
    private void processAnswerAck(ActionDialect dialect) {
        try {
            JSONObject code = dialect.getParamAsJSON("state");
            int stateCode = code.getInt("code");
            // Example: a code of 404 goes through CubeErrorCode.convertErrorCode(404) to
            // reportError, which fires onFailed then onEnd and resets the call to None; the branch
            // below is then skipped.
            if (stateCode != SignalingConst.StateOk) {
                reportError(CubeErrorCode.convertErrorCode(stateCode));
                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // 回复应答
        if (this.direction == CallDirection.Incoming) {
            String caller = dialect.getParamAsString("caller");

            this.state = SignalingState.Incall;
            if (null != this.listener) {
                this.listener.onIncall(this, this.direction, caller, null);
            }
        }
    }

    /**
     * Remote hang-up. If any call is active, the listener gets onEnd with the current peer before
     * the context is reset; a bye with no call in progress is dropped.
     */
    private void processBye(ActionDialect dialect) {
        if (this.state != SignalingState.None) {
            if (null != this.listener) {
                this.listener.onEnd(this, this.peerNumber);
            }

            this.direction = CallDirection.None;
            this.peerNumber = null;
            this.state = SignalingState.None;
        }
    }

    /**
     * Our bye was acknowledged. sendTerminate left the state at End, and this returns it to None,
     * so isCalling turns false and sendInvite is allowed again.
     */
    private void processByeAck(ActionDialect dialect) {
        this.state = SignalingState.None;
    }

    /**
     * The remote side withdrew an invite or a ringing call. The optional reason object is only
     * logged, and the teardown matches the one for bye.
     */
    private void processCancel(ActionDialect dialect) {
        if (this.state != SignalingState.None) {
            try {
                JSONObject reason = dialect.getParamAsJSON("reason");
                // The reason may be absent; only a reason that carries a code is logged.
                if (null != reason && reason.has("code")) {
                    Log.i("fldyssp","cancel:" + reason.toString() + " code:" + reason.getInt("code"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (null != this.listener) {
                this.listener.onEnd(this, this.peerNumber);
            }

            this.direction = CallDirection.None;
            this.peerNumber = null;
            this.state = SignalingState.None;
        }
    }

    /**
     * Counterpart of processByeAck for a cancel sent by sendTerminate.
     */
    private void processCancelAck(ActionDialect dialect) {
        this.state = SignalingState.None;
    }

    /**
     * Forwards a remote candidate to the listener, tagged with the current peer, in any call
     * state; if the parameter can't be read as JSON, the listener receives null.
     */
    private void processCandidate(ActionDialect dialect) {
        JSONObject candidate = null;
        try {
            candidate = dialect.getParamAsJSON("candidate");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (null != this.listener) {
            this.listener.onCandidate(this, this.peerNumber, candidate);
        }
    }

    /**
     * Incoming call. An idle worker becomes an incoming call in Invite state, records the caller
     * as its peer and copies an optional displayName onto the session's call peer before notifying
     * the listener.
     */
    private void processInvite(ActionDialect dialect) {
        // Only an idle worker adopts the invite. In any other state except End, the listener still
        // gets onInvite with the caller and SDP, but state, direction and peerNumber stay those of
        // the current call.
        if (this.state == SignalingState.None) {
            this.direction = CallDirection.Incoming;
            this.state = SignalingState.Invite;

            String caller = dialect.getParamAsString("caller");
            String callerData = dialect.getParamAsString("callerData");
            // callerData is a JSON string; if parsing fails the error is only printed, and the
            // invite proceeds without a display name.
            if (null != callerData) {
                try {
                    JSONObject data = new JSONObject(callerData);
                    if (data.has("displayName")) {
                        String displayName = data.getString("displayName");
                        if (null != displayName) {
                            CubeEngine.getInstance().getSession().getCallPeer().setDisplayName(displayName);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            String sdp = dialect.getParamAsString("sdp");

            this.peerNumber = caller.toString();

            if (null != this.listener) {
                this.listener.onInvite(this, this.direction, caller, sdp);
            }
        } else if (SignalingState.End != this.state && null != this.listener) {
            // 通话中的来电交由上层拒绝
            this.listener.onInvite(this, CallDirection.Incoming, dialect.getParamAsString("caller"), dialect.getParamAsString("sdp"));
        }
    }

    /**
     * Reply to our invite. A non-200 code ends the call through reportError. Otherwise an outgoing
     * call copies an optional displayName from calleeData onto the session's call peer and moves
     * to Ringing.
     */
    private void processInviteAck(ActionDialect dialect) {
        try {
            JSONObject code = dialect.getParamAsJSON("state");
            int stateCode = code.getInt("code");
            if (stateCode != SignalingConst.StateOk) {
                reportError(CubeErrorCode.convertErrorCode(stateCode));
                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (this.direction == CallDirection.Outgoing) {
            String callee = dialect.getParamAsString("callee");
            String calleeData = dialect.getParamAsString("calleeData");
            if (null != calleeData) {
                try {
                    JSONObject data = new JSONObject(calleeData);
                    if (data.has("displayName")) {
                        String displayName = data.getString("displayName");
                        if (null != displayName) {
                            CubeEngine.getInstance().getSession().getCallPeer().setDisplayName(displayName);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            this.state = SignalingState.Ringing;
            if (null != this.listener) {
                this.listener.onRinging(this, callee);
            }
        }
    }

    /**
     * stateCode starts at 0, so a missing or malformed state object counts as failure. Failure
     * always reports RegistrationFailed; success is reported only when the state is not already
     * RegistrationSucceed.
     */
    private void processLoginAck(ActionDialect dialect) {
        int stateCode = 0;
        try {
            JSONObject code = dialect.getParamAsJSON("state");
            stateCode = code.getInt("code");
            Log.i("fldyssp","stateCode:" + stateCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (stateCode != SignalingConst.StateOk) {
            this.regState = RegistrationState.RegistrationFailed;
            if (null != this.listener) {
                this.listener.onRegisterStateChanged(this, this.regState);
            }
            Log.w(SimpleSignalingWorker.class, "Register failed, code: " + stateCode);
        } else if (this.regState != RegistrationState.RegistrationSucceed) {
            this.regState = RegistrationState.RegistrationSucceed;
            if (null != this.listener) {
                this.listener.onRegisterStateChanged(this, this.regState);
            }
        }
    }

    /**
     * The logout was acknowledged; dispose clears the registration if credentials remain and ends
     * any active call.
     */
    private void processLogoutAck(ActionDialect dialect) {
        this.dispose();
    }

    /**
     * Maps the payload's media and operation strings to CLOSE_VIDEO or OPEN_VIDEO, and both fields
     * must match the same constant. Any other pair, or an unreadable payload, leaves the result
     * null, and nothing is reported.
     */
    private void processMediaConsult(ActionDialect dialect) {
        MEDIA_OPERATE media_operate = null;
        try {
            JSONObject payload = dialect.getParamAsJSON("payload");
            String mediaType = payload.getString("media");
            String operate = payload.getString("operation");
            if(MEDIA_OPERATE.CLOSE_VIDEO.media_type.equals(mediaType) && MEDIA_OPERATE.CLOSE_VIDEO.media_operate.equals(operate)){
                media_operate = MEDIA_OPERATE.CLOSE_VIDEO;
            }else if(MEDIA_OPERATE.OPEN_VIDEO.media_type.equals(mediaType) && MEDIA_OPERATE.OPEN_VIDEO.media_operate.equals(operate)){
                media_operate = MEDIA_OPERATE.OPEN_VIDEO;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (null != this.listener && media_operate != null) {
            this.listener.onMediaConsult(this, this.peerNumber, media_operate);
        }
    }

    /**
     * 对端正常在线
     * @param dialect
     */
    private void processReply(ActionDialect dialect) {
        // The peer answered our reply probe, so the pending reply timer is cancelled before its
        // task runs.
        this.releaseReplyTimer();
    }

    /**
     * 好友状态上报
     * @param dialect
     */
    private void processReplyAck(ActionDialect dialect) {
        // Answers the peer's probe with a reply-ack that swaps the addresses: the sender becomes
        // "to" and our registered name becomes "from". Nothing is sent unless the cellet is
        // currently called.
        if (TalkService.getInstance().isCalled("CubeSignaling")) {
            String from = dialect.getParamAsString("from");
            ActionDialect reply = new ActionDialect();
            reply.setAction(SignalingConst.ACTION_REPLY_ACK);
            reply.appendParam("to",from);
            reply.appendParam("from",name);
            TalkService.getInstance().talk("CubeSignaling", reply);
        }
    }

    /**
     * Cancels, purges and drops the reference, so the next createReplyTimer builds a fresh Timer;
     * a cancelled java.util.Timer cannot accept new tasks.
     */
    private void releaseReplyTimer() {
        if (null != this.replyTimer) {
            this.replyTimer.cancel();
            this.replyTimer.purge();
            this.replyTimer = null;
        }
    }

    /**
     * Same teardown as releaseReplyTimer; contacted calls it, so a reconnect within ten seconds
     * keeps dispose from running.
     */
    private void releaseWaitTimer() {
        if (null != this.waitReconnectTimer) {
            this.waitReconnectTimer.cancel();
            this.waitReconnectTimer.purge();
            this.waitReconnectTimer = null;
        }
    }

    /**
     * Reports the failure first, then ends the call unless the state is End. sendTerminate leaves
     * End in place until its ack arrives, and in that case only onFailed fires. Any other state,
     * None included, gets onEnd and a reset to None.
     */
    private void reportError(CubeErrorCode code) {
        if (null != this.listener) {
            this.listener.onFailed(this, this.peerNumber, code);
        }

        // 判断状态
        if (this.state != SignalingState.End) {
            this.state = SignalingState.End;
            if (null != this.listener) {
                this.listener.onEnd(this, this.peerNumber);
            }

            this.direction = CallDirection.None;
            this.peerNumber = null;
            this.state = SignalingState.None;
        }
    }

    /**
     * Holds one listener; a later call replaces the earlier one.
     */
    @Override
    public void addListener(SignalingListener listener) {
        this.listener = listener;
    }

    /**
     * The connection to the cellet is up again. The pending dispose is cancelled, and if
     * credentials are stored and no login is already in progress, a fresh login is sent.
     */
    @Override
    public void contacted(String identifier, String tag) {
        if (identifier.equals("CubeSignaling")) {
            this.releaseWaitTimer();

            // 重新注册
            if (null != this.name && null != this.password
                    && this.regState != RegistrationState.RegistrationProgress) {
                // Records whether a session with a Cube id exists at the moment of this re-login.
                EngineRoot.autosign = this.isAutoSign();
                this.register(this.name, this.password);
            }
        }
    }

    /**
     * Entry point for everything the cellet sends. Only action dialects from CubeSignaling are
     * handled, dispatched by exact action name, and unknown actions fall through with no effect.
     */
    @Override
    public void dialogue(String identifier, Primitive primitive) {
        if (identifier.equals("CubeSignaling")) {
            if (primitive.isDialectal()) {
                Dialect dialect = primitive.getDialect();
                if (dialect instanceof ActionDialect) {
                    ActionDialect dl = (ActionDialect) dialect;
                    String action = dl.getAction();
                    Log.i("fldyss","Signaling:" + action);
                    if (action.equals(SignalingConst.ACTION_INVITE_ACK)) {
                        this.processInviteAck(dl);
                    } else if (action.equals(SignalingConst.ACTION_INVITE)) {
                        this.processInvite(dl);
                    } else if (action.equals(SignalingConst.ACTION_ANSWER_ACK)) {
                        this.processAnswerAck(dl);
                    } else if (action.equals(SignalingConst.ACTION_ANSWER)) {
                        this.processAnswer(dl);
                    } else if (action.equals(SignalingConst.ACTION_BYE_ACK)) {
                        this.processByeAck(dl);
                    } else if (action.equals(SignalingConst.ACTION_BYE)) {
                        this.processBye(dl);
                    } else if (action.equals(SignalingConst.ACTION_CANCEL_ACK)) {
                        this.processCancelAck(dl);
                    } else if (action.equals(SignalingConst.ACTION_CANCEL)) {
                        this.processCancel(dl);
                    } else if (action.equals(SignalingConst.ACTION_CANDIDATE)) {
                        this.processCandidate(dl);
                    } else if (action.equals(SignalingConst.ACTION_LOGIN_ACK)) {
                        this.processLoginAck(dl);
                    } else if (action.equals(SignalingConst.ACTION_LOGOUT_ACK)) {
                        this.processLogoutAck(dl);
                    } else if (action.equals(SignalingConst.ACTION_CONSULT)) {
                        this.processMediaConsult(dl);
                    } else if (action.equals(SignalingConst.ACTION_CONSULT_ACK)) {
                        String state = dl.getParamAsString("state");
                    } else if (action.equals(SignalingConst.ACTION_REPLY)) {
                        this.processReply(dl);
                    } else if (action.equals(SignalingConst.ACTION_REPLY_ACK)) {
                        this.processReplyAck(dl);
                    }
                }
            }
        }
    }

    /**
     * A call failure while a login is in progress marks registration failed. A lost talk or an
     * unavailable network schedules the ten-second wait, after which dispose clears the session
     * unless contacted arrives first. Logging happens only when CubeSignaling is among the
     * failure's sources.
     */
    @Override
    public void failed(String identifier, TalkServiceFailure failure) {
        if(failure.getSourceCelletIdentifierList().contains("CubeSignaling")){
            Log.e("fldysignaling", "signaling failed:"+failure.getCode().getCode()+": "+failure.getDescription());
        }
        if (TalkFailureCode.CALL_FAILED == failure.getCode()) {
            if (this.regState == RegistrationState.RegistrationProgress) {
                this.regState = RegistrationState.RegistrationFailed;
                if (null != this.listener) {
                    this.listener.onRegisterStateChanged(this, this.regState);
                }

            }
        } else if (TalkFailureCode.TALK_LOST == failure.getCode()
                || TalkFailureCode.NETWORK_NOT_AVAILABLE == failure.getCode()) {
            this.createWaitTimer();
        }
    }

    /**
     * True in every call state, End included, so the worker counts as busy until a bye-ack or
     * cancel-ack returns it to None.
     */
    @Override
    public boolean isCalling() {
        return this.state != SignalingState.None;
    }

    @Override
    public boolean isWorking() {
        return TalkService.getInstance().isCalled("CubeSignaling");
    }

    /**
     * Only records availability; the field is static and read by onTimeTick, so the change affects
     * every instance.
     */
    @Override
    public void onConnectionChange(boolean available) {
        SimpleSignalingWorker.isNetworkAvailabl = available;
    }

    /**
     * Periodic re-login: each tick with the network available and credentials stored sends a new
     * login through register, whatever the current registration state.
     */
    @Override
    public void onTimeTick(int seq) {
        if (isNetworkAvailabl && null != this.name && null != this.password) {
            Log.d(getClass(), "autosign");
            EngineRoot.autosign = this.isAutoSign();
            this.register(this.name,this.password);
        }
    }

    /**
     * Losing the cellet starts the same wait as a talk failure; dispose runs after ten seconds
     * unless contacted releases the timer.
     */
    @Override
    public void quitted(String identifier, String tag) {
        if (identifier.equals("CubeSignaling")) {
            Log.d(getClass(), "ssp quitted" + tag);

            // 启动定时器
            this.createWaitTimer();
        }
    }

    /**
     * Stores the credentials even when sending fails, so contacted and onTimeTick can retry later.
     * When the cellet is called, it sends a login whose data carries name, password, version and
     * device info, and the result arrives through processLoginAck. Otherwise registration is
     * reported failed and false is returned.
     */
    @Override
    public boolean register(String name, String password) {
        this.name = name;
        this.password = password;

        boolean ret;
        if (TalkService.getInstance().isCalled("CubeSignaling")) {
            ActionDialect login = new ActionDialect();
            login.setAction(SignalingConst.ACTION_LOGIN);
            JSONObject data = new JSONObject();
            try {
                data.put("name", name);
                data.put("password",password);
                data.put("version", Version.getDescription());
                data.put("device", Utils.getDeviceInfo());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            login.appendParam("data", data);

            // Progress is set before talk; contacted checks it to avoid a second login in flight,
            // and failed checks it to turn a call failure into a registration failure.
            this.regState = RegistrationState.RegistrationProgress;
            if (null != this.listener) {
                this.listener.onRegisterStateChanged(this, this.regState);
            }
            TalkService.getInstance().talk("CubeSignaling", login);

            ret = true;
        } else {
            Log.i("fldyssp","SignalingCelletIdentifier talk fail.");
            this.regState = RegistrationState.RegistrationFailed;
            if (null != this.listener) {
                this.listener.onRegisterStateChanged(this, this.regState);
            }

            ret = false;
        }
        return ret;
    }

    /**
     * Clears whichever listener is held, whatever the argument.
     */
    @Override
    public void removeListener(SignalingListener listener) {
        this.listener = null;
    }

    /**
     * Sends a reply probe from our name to the current peer and starts the twenty-second reply
     * timer, which processReply cancels. Returns false when there is no call peer or the cellet
     * isn't called.
     */
    public boolean reply(){
        if (TalkService.getInstance().isCalled("CubeSignaling") && peerNumber != null) {
            ActionDialect login = new ActionDialect();
            login.setAction(SignalingConst.ACTION_REPLY);
            login.appendParam("to",this.peerNumber);
            login.appendParam("from",name);
            TalkService.getInstance().talk("CubeSignaling", login);
            this.createReplyTimer();
            return true;
        }
        return false;
    }

    /**
     * Answers only a call still in Invite state. The state does not change here; the move to
     * Incall waits for answer-ack in processAnswerAck.
     */
    @Override
    public boolean sendAnswer(String caller, String sdp) {
        boolean ret = false;
        if (this.state == SignalingState.Invite && TalkService.getInstance().isCalled("CubeSignaling")) {
            ActionDialect answer = new ActionDialect();
            answer.setAction(SignalingConst.ACTION_ANSWER);
            answer.appendParam("caller", caller);
            answer.appendParam("sdp", sdp);
            TalkService.getInstance().talk("CubeSignaling", answer);

            ret = true;
        }
        return ret;
    }

    /**
     * Sent whenever the cellet is called, with no call-state check; the peer comes from the
     * argument, not from peerNumber.
     */
    @Override
    public boolean sendCandidate(String peerNumber, JSONObject candidate) {
        boolean ret;
        if (TalkService.getInstance().isCalled("CubeSignaling")) {
            ActionDialect dialect = new ActionDialect();
            dialect.setAction(SignalingConst.ACTION_CANDIDATE);
            dialect.appendParam("peer", peerNumber);
            dialect.appendParam("candidate", candidate);
            TalkService.getInstance().talk("CubeSignaling", dialect);

            ret = true;
        } else {
            ret = false;
        }

        return ret;
    }

    //邀请信令
    @Override
    public boolean sendInvite(String peerNumber, String sdp) {
        boolean ret = false;
        // Starts an outgoing call only from None. It sets Outgoing, Invite and the peer, tells the
        // listener with a null SDP, then sends. The reply arrives as invite-ack (Ringing or
        // reportError) and later as answer (Incall).
        if ((this.state == SignalingState.None) && TalkService.getInstance().isCalled("CubeSignaling")) {
            ActionDialect invite = new ActionDialect();
            invite.setAction(SignalingConst.ACTION_INVITE);
            invite.appendParam("callee", peerNumber);
            invite.appendParam("sdp", sdp);

            this.direction = CallDirection.Outgoing;
            this.state = SignalingState.Invite;
            this.peerNumber = peerNumber.toString();

            if (null != this.listener) {
                this.listener.onInvite(this, this.direction, this.peerNumber, null);
            }
            // 状态就绪后再发送，以免应答先于状态到达
            TalkService.getInstance().talk("CubeSignaling", invite);
            return true;
        }
        return ret;
    }

    /**
     * Sends a consult whose payload carries ver, media and operation from the enum constant, then
     * reports it to the listener right away through the same callback processMediaConsult uses for
     * the peer's request. Returns false, with no callback, when the cellet isn't called.
     */
    @Override
    public boolean sendMediaConsult(String peerId, MEDIA_OPERATE operate) {
        boolean ret;
        if (TalkService.getInstance().isCalled("CubeSignaling")) {
            ActionDialect media = new ActionDialect();
            JSONObject payload = new JSONObject();
            try {
                // media_ver is turned into a string by concatenation before it is put in the
                // payload.
                payload.put("ver",operate.media_ver + "");
                payload.put("media",operate.media_type);
                payload.put("operation",operate.media_operate);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            media.setAction(SignalingConst.ACTION_CONSULT);
            media.appendParam("peer", peerId);
            media.appendParam("payload", payload);
            TalkService.getInstance().talk("CubeSignaling", media);

            if (null != this.listener) {
                this.listener.onMediaConsult(this, peerId, operate);
            }

            ret = true;
        } else {
            ret = false;
        }

        return ret;
    }

    /**
     * Ends the call only when call matches the current peer. Incall sends bye; Invite or Ringing
     * sends cancel. In both cases the context is cleared and the state stays at End until the
     * matching ack resets it, and onEnd gets the call argument because peerNumber is already null.
     * Example: with peer "1002" ringing, sendTerminate("1002") sends cancel and returns true,
     * while sendTerminate("1003") returns false.
     */
    @Override
    public boolean sendTerminate(String call) {
        boolean result = false;
        if (null != this.peerNumber && this.peerNumber.equals(call)) {
            Log.i("fldy","======>sendTerminate:" + call  + " state:" + this.state);
            result = true;

            // 判断状态，进行挂断操作
            if (SignalingState.Incall == this.state) {
                // 发送 Bye
                ActionDialect bye = new ActionDialect();
                bye.setAction(SignalingConst.ACTION_BYE);
                bye.appendParam("call", call);

                this.direction = CallDirection.None;
                this.peerNumber = null;
                this.state = SignalingState.End;
                // The state already reads End before talk, so processByeAck moves it from End to
                // None.
                TalkService.getInstance().talk("CubeSignaling", bye);

                if (null != this.listener) {
                    this.listener.onEnd(this, call);
                }
            } else if (SignalingState.Invite == this.state || SignalingState.Ringing == this.state) {
                // 发送 Cancel
                ActionDialect cancel = new ActionDialect();
                cancel.setAction(SignalingConst.ACTION_CANCEL);
                cancel.appendParam("call", call);

                this.direction = CallDirection.None;
                this.peerNumber = null;
                this.state = SignalingState.End;
                TalkService.getInstance().talk("CubeSignaling", cancel);

                if (null != this.listener) {
                    this.listener.onEnd(this, call);
                }
            } else {
                result = false;
            }
        }

        return result;
    }

    /**
     * Adds this worker to TalkService's listeners, checking hasListener so repeated starts don't
     * add it twice. A failed registration is reset to None so it does not carry into the new run,
     * and the method always returns true.
     */
    @Override
    public boolean start(Context context) {
        // 添加侦听器
        if (!TalkService.getInstance().hasListener(this)) {
            TalkService.getInstance().addListener(this);
        }

        if (this.regState == RegistrationState.RegistrationFailed) {
            this.regState = RegistrationState.RegistrationNone;
        }

        if (null != this.listener) {
            this.listener.onStarted(this);
        }

        return true;
    }

    /**
     * Removes the talk listener, cancels both timers and resets registration and call state, but
     * keeps name and password. onStopped is delivered before the listener is dropped, so
     * addListener is needed again afterwards.
     */
    @Override
    public void stop() {
        TalkService.getInstance().removeListener(this);
        this.releaseWaitTimer();
        this.releaseReplyTimer();

        this.regState = RegistrationState.RegistrationNone;
        this.state = SignalingState.None;
        this.direction = CallDirection.None;

        if (null != this.listener) {
            this.listener.onStopped(this);
            this.listener = null;
        }
    }

    /**
     * Returns false, doing nothing, once registration is cleared. Otherwise a logout naming the
     * user is sent if the cellet is called, and Cleared is set locally without waiting for
     * logout-ack; when that ack comes, dispose finds no credentials and only ends a call if one is
     * active.
     */
    @Override
    public boolean unregister() {

        if (this.regState == RegistrationState.RegistrationCleared) {
            return false;
        }

        if (TalkService.getInstance().isCalled("CubeSignaling")) {
            ActionDialect unlogin = new ActionDialect();
            unlogin.setAction(SignalingConst.ACTION_LOGOUT);
            JSONObject data = new JSONObject();
            try {
                data.put("name", name);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            unlogin.appendParam("data", data);
            TalkService.getInstance().talk("CubeSignaling", unlogin);
        }

        // Clearing the credentials stops contacted and onTimeTick from logging in again.
        this.name = null;
        this.password = null;

        this.regState = RegistrationState.RegistrationCleared;
        if (null != this.listener) {
            this.listener.onRegisterStateChanged(this, this.regState);
        }

        return true;
    }
}
