/*
 * Routes call signaling through one of two workers, an SSP worker that is always built and a SIP
 * worker built only when SIP support is on, and presents them to the rest of the program as a
 * single SignalingWorker. Outgoing requests go through the worker that matches the current mode.
 * Events from either worker are filtered by that mode, tracked in a per-protocol call state, and
 * re-broadcast to registered listeners with the agent itself as the source. An incoming invite can
 * switch the mode to the caller's protocol, and the delegate hears of every mode change. Lifecycle
 * calls such as start, register, unregister and stop are fanned out to every worker that exists.
 */
package cube.impl.signaling;

import android.content.Context;

import cube.impl.media.MediaServiceImpl.MEDIA_OPERATE;
import cube.impl.signaling.sip.SIPWorker;
import cube.impl.signaling.ssp.SimpleSignalingWorker;
import cube.service.CubeErrorCode;
import cube.service.RegistrationState;
import cube.service.call.CallDirection;
import cube.utils.CubePreferences;
import cube.utils.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 信令代理。
 */
public class SignalingAgent implements SignalingListener, SignalingWorker {

    /// 使用 SIP
    public final static int MODE_SIP = 1;

    /// 使用 SSP
    public final static int MODE_SSP = 2;

    /**
     * Current protocol, MODE_SIP or MODE_SSP. It decides which worker the send and status methods
     * use and which worker's call events are relayed. It starts as SSP and is changed by setMode
     * or by an incoming invite.
     */
    private int mode = MODE_SSP;

    /**
     * Null when SIP support is off, so SIP paths may only be reached in SIP mode or behind
     * only_ssp or null checks.
     */
    private SIPWorker sipWorker;
    private SimpleSignalingWorker sspWorker;
    private List<SignalingListener> listeners = new ArrayList<>();

    /**
     * Progress of the current call on each protocol, where None means idle. Each is updated only
     * by events from the worker whose protocol matches mode, and both are read by setMode and by
     * the busy check in onInvite.
     */
    private SignalingState sipCallState;
    private SignalingState sspCallState;

    /**
     * True when SIP support is off; then only the SSP worker is built and used.
     */
    private boolean only_ssp = true;

    /**
     * Receives onModeChanged; it must be non-null whenever the mode is set, since fireModeChanged
     * calls it without a check.
     */
    private AgentListener delegate;

    /**
     * address and port are passed only to the SIP worker and go unused when SIP is off. The agent
     * registers itself as listener on each worker it builds, so their events reach the handlers
     * below.
     */
    public SignalingAgent(String address, int port, AgentListener listener) {
        only_ssp = !CubePreferences.isSupportSip();

        this.delegate = listener;

        if (only_ssp) {
            this.sspCallState = SignalingState.None;
            this.sspWorker = new SimpleSignalingWorker();
            this.sspWorker.addListener(this);
        }
        else {
            this.sspCallState = SignalingState.None;
            this.sspWorker = new SimpleSignalingWorker();
            this.sspWorker.addListener(this);

            this.sipCallState = SignalingState.None;
            this.sipWorker = new SIPWorker(address, port);
            this.sipWorker.addListener(this);
        }
    }

    private void fireModeChanged(int mode) {
        this.delegate.onModeChanged(mode);
    }

    /**
     * Null and already-present listeners (compared with equals) are ignored, so each listener is
     * notified once per event.
     */
    @Override
    public void addListener(SignalingListener listener) {
        if (null == listener) {
            return;
        }

        if (this.listeners.contains(listener)) {
            return;
        }

        this.listeners.add(listener);
    }

    public SIPWorker getSipWorker() {
        return sipWorker;
    }

    public SimpleSignalingWorker getSspWorker() {
        return sspWorker;
    }

    /**
     * Reports on the worker of the current mode; a mode value other than the two constants gives
     * false, and isWorking behaves the same way.
     */
    @Override
    public boolean isCalling() {
        boolean calling = false;

        switch (mode) {
            case MODE_SIP:
                calling = sipWorker.isCalling();
                break;
            case MODE_SSP:
                calling = sspWorker.isCalling();
                break;
        }

        return calling;
    }

    @Override
    public boolean isWorking() {
        boolean working = false;

        switch (mode) {
            case MODE_SIP:
                working = sipWorker.isWorking();
                break;
            case MODE_SSP:
                working = sspWorker.isWorking();
                break;
        }

        return working;
    }

    /**
     * Relayed whichever worker sent it and whatever the mode, unlike the call-flow events below.
     */
    @Override
    public void onCandidate(SignalingWorker worker, String callerNumber, JSONObject iceCandidate) {
        if (null == this.listeners) {
            return;
        }

        for (int i = 0; i < this.listeners.size(); ++i) {
            this.listeners.get(i).onCandidate(this, callerNumber, iceCandidate);
        }
    }

    /**
     * Connection changes go to every worker that exists, whatever the mode.
     */
    @Override
    public void onConnectionChange(boolean connected) {
        if (only_ssp) {
            if (null != this.sspWorker) {
                this.sspWorker.onConnectionChange(connected);
            }
        }
        else {
            if (null != this.sspWorker) {
                this.sspWorker.onConnectionChange(connected);
            }
            if (null != this.sipWorker) {
                this.sipWorker.onConnectionChange(connected);
            }
        }
    }

    /**
     * State is End only while listeners run and returns to None afterwards, so a setMode call made
     * from a listener's onEnd returns false. An end from the worker of the other protocol is
     * dropped.
     */
    @Override
    public void onEnd(SignalingWorker worker, String peerId) {
        if (worker instanceof SimpleSignalingWorker) {
            // 保证是当前的模式
            if (MODE_SSP == this.mode) {
                sspCallState = SignalingState.End;

                if (null != this.listeners) {
                    for (int i = 0; i < this.listeners.size(); ++i) {
                        this.listeners.get(i).onEnd(this, peerId);
                    }
                }

                sspCallState = SignalingState.None;
            }
        }
        else if (worker instanceof SIPWorker) {
            // 保证是当前的模式
            if (MODE_SIP == this.mode) {
                sipCallState = SignalingState.End;

                if (null != this.listeners) {
                    for (int i = 0; i < this.listeners.size(); ++i) {
                        this.listeners.get(i).onEnd(this, peerId);
                    }
                }

                sipCallState = SignalingState.None;
            }
        }
    }

    /**
     * Resets the call state only for the current mode's worker, but the failure is forwarded to
     * listeners whichever worker reported it.
     */
    @Override
    public void onFailed(SignalingWorker worker, String callerNumber, CubeErrorCode code) {
        if (worker instanceof SimpleSignalingWorker) {
            // 保证是当前的模式
            if (MODE_SSP == this.mode) {
                sspCallState = SignalingState.None;
            }
        }
        else if (worker instanceof SIPWorker) {
            // 保证是当前的模式
            if (MODE_SIP == this.mode) {
                sipCallState = SignalingState.None;
            }
        }

        if (null == this.listeners) {
            return;
        }

        for (int i = 0; i < this.listeners.size(); ++i) {
            this.listeners.get(i).onFailed(this, callerNumber, code);
        }
    }

    /**
     * Marks the call as connected and relays it only if the reporting worker matches the mode.
     */
    @Override
    public void onIncall(SignalingWorker worker, CallDirection direction, String callerNumber, String sdp) {
        if (worker instanceof SimpleSignalingWorker) {
            // 保证是当前的模式
            if (MODE_SSP == this.mode) {
                sspCallState = SignalingState.Incall;

                if (null == this.listeners) {
                    return;
                }

                for (int i = 0; i < this.listeners.size(); ++i) {
                    this.listeners.get(i).onIncall(this, direction, callerNumber, sdp);
                }
            }
        }
        else if (worker instanceof SIPWorker) {
            // 保证是当前的模式
            if (MODE_SIP == this.mode) {
                sipCallState = SignalingState.Incall;

                if (null == this.listeners) {
                    return;
                }

                for (int i = 0; i < this.listeners.size(); ++i) {
                    this.listeners.get(i).onIncall(this, direction, callerNumber, sdp);
                }
            }
        }
    }

    @Override
    public void onInvite(SignalingWorker worker, CallDirection direction, String callerNumber, String sdp) {
        // Only incoming invites can trigger busy rejection or a mode switch; outgoing ones are
        // just filtered by mode below.
        if (direction == CallDirection.Incoming) {
            // Busy check: if the current protocol has a call in progress, an invite arriving on
            // the other protocol is terminated on that protocol and not reported. For example,
            // mode SSP with sspCallState Ringing and an invite from the SIP worker makes the SIP
            // worker send terminate to the caller. An invite on the same protocol as the busy call
            // is not rejected here and continues below.
            if (MODE_SSP == mode && sspCallState != SignalingState.None) {
                // 挂断收到的 sip 呼叫
                if (worker instanceof SIPWorker) {
                    this.sipWorker.sendTerminate(callerNumber);
                    return;
                }
            }
            else if (MODE_SIP == mode && sipCallState != SignalingState.None) {
                // 挂断收到的 ssp 呼叫
                if (worker instanceof SimpleSignalingWorker) {
                    this.sspWorker.sendTerminate(callerNumber);
                    return;
                }
            }

            // 如果呼入的信令代理和工作模式不一致则进行切换
            int agentMode = (worker instanceof SimpleSignalingWorker) ? MODE_SSP : MODE_SIP;
            // Any worker that is not the SSP worker counts as SIP. Example: mode SSP, sspCallState
            // None, and an invite from the SIP worker give agentMode SIP, so the mode becomes SIP,
            // the delegate is told, and the SIP branch below records Invite and forwards it.
            if (agentMode != this.mode) {
                Log.i(SignalingAgent.class, "Signaling agent switch mode");
                this.mode = agentMode;
                fireModeChanged(agentMode);
            }
        }

        // Records Invite and forwards it only when the invite's worker matches the mode after any
        // switch.
        if (worker instanceof SimpleSignalingWorker) {
            // 保证是当前的模式
            if (MODE_SSP == this.mode) {
                sspCallState = SignalingState.Invite;

                if (null != this.listeners) {
                    for (int i = 0; i < this.listeners.size(); ++i) {
                        this.listeners.get(i).onInvite(this, direction, callerNumber, sdp);
                    }
                }
            }
        }
        else if (worker instanceof SIPWorker) {
            // 保证是当前的模式
            if (MODE_SIP == this.mode) {
                sipCallState = SignalingState.Invite;

                if (null != this.listeners) {
                    for (int i = 0; i < this.listeners.size(); ++i) {
                        this.listeners.get(i).onInvite(this, direction, callerNumber, sdp);
                    }
                }
            }
        }
    }

    /**
     * Media consult, progress and registration events are relayed from either worker regardless of
     * mode.
     */
    @Override
    public void onMediaConsult(SignalingWorker worker, String peerId, MEDIA_OPERATE operate) {
        if (null != this.listeners) {
            for (int i = 0; i < this.listeners.size(); ++i) {
                this.listeners.get(i).onMediaConsult(this, peerId, operate);
            }
        }
    }

    @Override
    public void onProgress(SignalingWorker worker, String peerId) {
        if (null != this.listeners) {
            for (int i = 0; i < this.listeners.size(); ++i) {
                this.listeners.get(i).onProgress(this, peerId);
            }
        }
    }

    @Override
    public void onRegisterStateChanged(SignalingWorker worker, RegistrationState registState) {
        if (null != this.listeners) {
            for (int i = 0; i < this.listeners.size(); ++i) {
                this.listeners.get(i).onRegisterStateChanged(this, registState);
            }
        }
    }

    /**
     * Like onIncall, records Ringing only for the worker of the current mode.
     */
    @Override
    public void onRinging(SignalingWorker worker, String peerId) {
        if (worker instanceof SimpleSignalingWorker) {
            // 保证是当前的模式
            if (MODE_SSP == this.mode) {
                sspCallState = SignalingState.Ringing;

                if (null != this.listeners) {
                    for (int i = 0; i < this.listeners.size(); ++i) {
                        this.listeners.get(i).onRinging(this, peerId);
                    }
                }
            }
        }
        else if (worker instanceof SIPWorker) {
            // 保证是当前的模式
            if (MODE_SIP == this.mode) {
                sipCallState = SignalingState.Ringing;

                if (null != this.listeners) {
                    for (int i = 0; i < this.listeners.size(); ++i) {
                        this.listeners.get(i).onRinging(this, peerId);
                    }
                }
            }
        }
    }

    /**
     * Start and stop notices are relayed only in SSP mode; in SIP mode they are dropped, whichever
     * worker sent them.
     */
    @Override
    public void onStarted(SignalingWorker worker) {
        if (mode != MODE_SSP) {
            return;
        }

        for (int i = 0; i < this.listeners.size(); ++i) {
            this.listeners.get(i).onStarted(this);
        }
    }

    @Override
    public void onStopped(SignalingWorker worker) {
        if (mode != MODE_SSP) {
            return;
        }

        for (int i = 0; i < this.listeners.size(); ++i) {
            this.listeners.get(i).onStopped(this);
        }
    }

    /**
     * Time ticks go only to the SSP worker.
     */
    @Override
    public void onTimeTick(int elapsed) {
        this.sspWorker.onTimeTick(elapsed);
    }

    /**
     * Both workers are asked to register, and each call is made before the results are combined,
     * so a failure on one does not skip the other. The result is true if either succeeds.
     */
    @Override
    public boolean register(String name, String server) {
        boolean result = false;

        if (only_ssp) {
            result = this.sspWorker.register(name, server);
        }
        else {
            boolean sspResult = this.sspWorker.register(name, server);
            boolean sipResult = this.sipWorker.register(name, server);
            result = sspResult || sipResult;
        }

        return result;
    }

    @Override
    public void removeListener(SignalingListener listener) {
        if (null == listener) {
            return;
        }

        this.listeners.remove(listener);
    }

    /**
     * Sent through the current mode's worker; an unknown mode value sends nothing and returns
     * false. sendCandidate, sendInvite and sendTerminate follow the same rule.
     */
    @Override
    public boolean sendAnswer(String callerNumber, String sdp) {
        boolean result = false;

        switch (mode) {
            case MODE_SIP:
                result = this.sipWorker.sendAnswer(callerNumber, sdp);
                break;
            case MODE_SSP:
                result = this.sspWorker.sendAnswer(callerNumber, sdp);
                break;
        }

        return result;
    }

    @Override
    public boolean sendCandidate(String to, JSONObject iceCandidate) {
        boolean result = false;
        switch (mode) {
            case MODE_SIP:
                result = this.sipWorker.sendCandidate(to, iceCandidate);
                break;
            case MODE_SSP:
                result = this.sspWorker.sendCandidate(to, iceCandidate);
                break;
        }

        return result;
    }

    @Override
    public boolean sendInvite(String peerNumber, String sdp) {
        boolean result = false;
        switch (mode) {
            case MODE_SIP:
                result = this.sipWorker.sendInvite(peerNumber, sdp);
                break;
            case MODE_SSP:
                result = this.sspWorker.sendInvite(peerNumber, sdp);
                break;
        }

        return result;
    }

    /**
     * Media consult always goes through the SSP worker, even in SIP mode.
     */
    @Override
    public boolean sendMediaConsult(String peerId, MEDIA_OPERATE operate) {
        return this.sspWorker.sendMediaConsult(peerId, operate);
    }

    @Override
    public boolean sendTerminate(String to) {
        boolean result = false;
        switch (mode) {
            case MODE_SIP:
                result = this.sipWorker.sendTerminate(to);
                break;
            case MODE_SSP:
                result = this.sspWorker.sendTerminate(to);
                break;
        }

        return result;
    }

    /**
     * Switches only when no call is in progress: both call states must be None, or just the SSP
     * state when SIP is off. When SIP is off the requested value is ignored and SSP is forced, so
     * setMode(MODE_SIP) returns true but leaves the mode SSP. The delegate is notified on every
     * successful call, even if the mode did not change. The value is stored unchecked, so a number
     * other than MODE_SIP or MODE_SSP makes the send and status methods return false.
     */
    public boolean setMode(int mode) {
        boolean ret = false;

        if (only_ssp) {
            if (this.sspCallState == SignalingState.None) {
                this.mode = MODE_SSP;
                fireModeChanged(this.mode);
                ret = true;
            }
            return ret;
        }

        if ((this.sipCallState == SignalingState.None)
                && (this.sspCallState == SignalingState.None)) {
            this.mode = mode;
            fireModeChanged(this.mode);
            ret = true;
        }

        return ret;
    }

    /**
     * Starts SIP, then SSP; both are always attempted, and true means at least one started.
     */
    @Override
    public boolean start(Context context) {
        boolean result = false;

        if (only_ssp) {
            result = this.sspWorker.start(context);
        }
        else {
            boolean sipResult = this.sipWorker.start(context);
            boolean sspResult = this.sspWorker.start(context);
            result = sipResult || sspResult;
        }

        return result;
    }

    /**
     * Each worker is detached from this agent before it is stopped, so its events are no longer
     * relayed.
     */
    @Override
    public void stop() {
        if (only_ssp) {
            if (null != this.sspWorker) {
                this.sspWorker.removeListener(this);
                this.sspWorker.stop();
            }
            return;
        }

        if (null != this.sspWorker) {
            this.sspWorker.removeListener(this);
            this.sspWorker.stop();
        }
        if (null != this.sipWorker) {
            this.sipWorker.removeListener(this);
            this.sipWorker.stop();
        }
    }

    /**
     * Unlike register and start, this is true only if every existing worker unregisters. SSP is
     * asked first, and SIP is still asked if SSP fails.
     */
    @Override
    public boolean unregister() {
        boolean result = false;

        if (only_ssp) {
            result = this.sspWorker.unregister();
        }
        else {
            boolean ssp = this.sspWorker.unregister();
            result = this.sipWorker.unregister() && ssp;
        }

        return result;
    }
}
