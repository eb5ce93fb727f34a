/*
 * Adapts a SIP user agent to the CubeSipCore interface. init builds the provider, profile and
 * UserAgent, and register, sendInvite, sendAnswer and sendTerminate drive that agent. The agent's
 * events come back through the UserAgentListener methods. Each of these records the new
 * registration or call state, then notifies the CubeSipCoreListener, which reads the state back
 * through the getters. Registration state, call state and direction are static, so all instances
 * share them. init must run before register, because register writes into the profile that init
 * creates.
 */
package cube.sip;

import cube.impl.signaling.sip.CubeSipCore;
import cube.impl.signaling.sip.CubeSipCoreListener;
import cube.switcher.sip.address.NameAddress;
import cube.switcher.sip.address.SipURL;
import cube.switcher.sip.provider.SipProvider;
import cube.switcher.sip.provider.SipStack;
import cube.switcher.tools.LogLevel;

public class CubeSipCoreImpl implements CubeSipCore, UserAgentListener {

    private static int regist_state = 0;
    /**
     * Starts at -1 and is afterwards assigned only CubeSipCore.CallStatus constants, by the
     * callbacks below.
     */
    private static int call_state = -1;
    private static int call_direction = 0;//0表示状态不属于呼入也不属于呼出，1表示是呼入状态，2表示呼出状态

    /**
     * the listener over call
     */
    private CubeSipCoreListener listener;

    /**
     * callee number
     */
    private String calleeName;

    /**
     * remote SDP after call remote
     */
    private String remoteSDP;

    /**
     * our sip server ip and port
     */
    private String serverIp;
    private int serverPort;
    /**
     * Created in init and nulled by destroy. sendAnswer, sendInvite and sendTerminate return 0
     * while agent is null.
     */
    UserAgent agent;
    UserAgentProfile profile;

    /**
     * sip provider
     */
    SipProvider sipProvider;

    @Override
    public void destroy() {
        // 清空资源引用
        if (this.sipProvider != null) {
            this.sipProvider.halt();
            System.gc();
        }

        this.agent = null;
        this.profile = null;
        this.sipProvider = null;
    }

    @Override
    public int getCallDirection() {
        return CubeSipCoreImpl.call_direction;
    }

    @Override
    public int getCallStatus() {
        return CubeSipCoreImpl.call_state;
    }

    @Override
    public String getCalleeNumber() {
        return this.calleeName;
    }

    @Override
    public int getRegistrationState() {
        return CubeSipCoreImpl.regist_state;
    }

    @Override
    public String getSdp() {
        return this.remoteSDP;
    }

    @Override
    public int getStateCode() {
        return 1;
    }

    /**
     * 初始化。
     */
    @Override
    public void init(CubeSipCoreListener listener, String serverIp, int serverPort, String domain, int localPort, String transport) {
        this.serverIp = serverIp;
        this.serverPort = serverPort;
        this.listener = listener;

        // SipStack settings are process-wide. The stack is initialized only if it isn't already,
        // and the debug level and single transport set below replace the stack defaults.
        if (!SipStack.isInit())
            SipStack.init();

        SipStack.DebugLevel = LogLevel.High;
        SipStack.DefaultTransportProtocols = new String[1];
        SipStack.DefaultTransportProtocols[0] = transport;

        this.sipProvider = new SipProvider(domain, localPort);
        this.profile = new UserAgentProfile();
        // The server IP serves as both the authentication realm and the registrar. The domain
        // names the provider and is also the agent's own address.
        this.profile.authRealm = serverIp;
        this.profile.registrar = serverIp;
        this.profile.uaAddress = domain; /* 用户地址（域名）或IP */

        // Passing this makes this object the agent's listener, so the onUa callbacks below arrive
        // here.
        this.agent = new UserAgent(this.sipProvider, this.profile, this);
    }

    /**
     * 呼出通知。
     */
    public void invitingCall(String name) {
        // Called by sendInvite after agent.call, so the listener hears INVITE/OUTGOING only once
        // the request has been handed to the agent.
        if (null != this.listener) {
            this.calleeName = name;
            CubeSipCoreImpl.call_state = CubeSipCore.CallStatus.CALLSTATE_INVITE;
            CubeSipCoreImpl.call_direction = CubeSipCore.CallDirection.OUTGOING;
            this.listener.sipSignalingCallback(this);
        }
    }

    //呼叫侧接收回调
    @Override
    public void onUaCallAccepted(UserAgent user_agent, String sdp) {
        // As in every callback here, nothing is recorded without a listener: the SDP and the state
        // are updated only inside this check.
        if (null != this.listener) {
            this.remoteSDP = sdp;
            CubeSipCoreImpl.call_state = CubeSipCore.CallStatus.CALLSTATE_INCALL;//接听者接收了呼叫
            this.listener.sipSignalingCallback(this);
        }
    }

    //呼叫侧terminate回调
    @Override
    public void onUaCallCancelled(UserAgent user_agent) {
        if (null != this.listener) {
            // Cancelled, closed and failed calls all set CALLSTATE_END, so the status alone
            // carries no reason.
            CubeSipCoreImpl.call_state = CubeSipCore.CallStatus.CALLSTATE_END;
            this.listener.sipSignalingCallback(this);
        }
    }

    //Terminate通用回调
    @Override
    public void onUaCallClosed(UserAgent user_agent) {
        if (null != this.listener) {
            CubeSipCoreImpl.call_state = CubeSipCore.CallStatus.CALLSTATE_END;
            this.listener.sipSignalingCallback(this);
        }
    }

    //呼叫侧接收ack回调
    @Override
    public void onUaCallConfirmed(UserAgent user_agent) {
        if (null != this.listener) {
            // Sets the same INCALL status as onUaCallAccepted, and still notifies the listener
            // each time.
            CubeSipCoreImpl.call_state = CubeSipCore.CallStatus.CALLSTATE_INCALL;
            this.listener.sipSignalingCallback(this);
        }
    }

    //呼叫侧接收外呼失败回调（呼叫失败）
    @Override
    public void onUaCallFailed(UserAgent user_agent, String errorMessage) {
        if (null != this.listener) {
            // errorMessage is not forwarded; the listener sees only CALLSTATE_END.
            CubeSipCoreImpl.call_state = CubeSipCore.CallStatus.CALLSTATE_END;
            this.listener.sipSignalingCallback(this);
        }
    }

    @Override
    public void onUaCallProgress(UserAgent user_agent) {

    }

    //呼叫侧接收呼叫响铃回调
    @Override
    public void onUaCallRinging(UserAgent user_agent) {
        if (null != this.listener) {
            CubeSipCoreImpl.call_state = CubeSipCore.CallStatus.CALLSTATE_RING;
            this.listener.sipSignalingCallback(this);
        }
    }

    @Override
    public void onUaCallTransferred(UserAgent user_agent) {

    }

    @Override
    public void onUaIncomingCall(UserAgent user_agent, NameAddress callee, NameAddress caller, String sdp) {
        if (null != this.listener) {
            // For incoming calls calleeName holds the caller's user name, so getCalleeNumber
            // returns the remote party in both directions.
            this.calleeName = caller.getAddress().getUserName();
            this.remoteSDP = sdp;
            CubeSipCoreImpl.call_state = CubeSipCore.CallStatus.CALLSTATE_INVITE;
            CubeSipCoreImpl.call_direction = CubeSipCore.CallDirection.INCOMING;
            this.listener.sipSignalingCallback(this);
        }
    }

    @Override
    public void onUaMediaSessionStarted(UserAgent user_agent, String callType, String sdp) {

    }

    @Override
    public void onUaMediaSessionStopped(UserAgent user_agent, String callType) {

    }

    @Override
    public void onUaRegistrationFailed(UserAgent user_agent, String errorMessage) {
        if (null != this.listener) {
            CubeSipCoreImpl.regist_state = CubeSipCore.RegistrationState.REGISTRATION_FAILED;
            this.listener.registrationStateCallback(this, errorMessage);
        }
    }

    @Override
    public void onUaRegistrationSucceeded(UserAgent user_agent, String result) {
        if (null != this.listener) {
            CubeSipCoreImpl.regist_state = CubeSipCore.RegistrationState.REGISTRATION_OK;//注册成功
            this.listener.registrationStateCallback(this, result);
        }
    }

    @Override
    public int refreshRegister() {
        return 0;
    }

    /**
     * 注册。
     */
    @Override
    public int register(String name, String pass) {
        // REGISTRATION_PROGRESS reaches the listener before the credentials are set, even when the
        // agent is null and 0 is returned.
        this.registering();

        // One name serves as auth user, SIP user and display name.
        this.profile.authPasswd = pass;//设置密码
        this.profile.authUser = name;     //设置用户名
        this.profile.user = name;
        this.profile.displayName = name;
        if (this.agent != null) {
            // Returns 1 as soon as the registration loop starts. Success or failure is reported
            // separately, through the registration callbacks.
            this.agent.loopRegister(3600, 1800, 180000L);
            return 1;
        } else
            return 0;
    }

    /**
     * 注册状态。
     */
    public void registering() {
        if (null != this.listener) {
            CubeSipCoreImpl.regist_state = CubeSipCore.RegistrationState.REGISTRATION_PROGRESS;//1表示正在发起注册
            this.listener.registrationStateCallback(this, "");
        }
    }

    /**
     * 发送应答。
     */
    @Override
    public int sendAnswer(String sdp) {
        if (this.agent != null) {
            this.agent.accept(sdp);
            return 1;
        } else
            return 0;
    }

    /**
     * 发起通话邀请。
     */
    @Override
    public int sendInvite(String callee, String sdp) {
        if (this.agent != null) {
            // The callee name is combined with the server IP and port stored by init. For example,
            // callee "1001" is addressed at that server rather than at any host of its own.
            SipURL remote_uri = new SipURL(callee, this.serverIp, this.serverPort);
            NameAddress calleeAddress = new NameAddress(callee, remote_uri);
            this.agent.call(calleeAddress, sdp);
            this.invitingCall(callee);
            return 1;
        } else
            return 0;
    }

    @Override
    public int sendMessage(String text) {
        return 0;
    }

    /**
     * 终止呼叫。
     */
    @Override
    public int sendTerminate() {
        if (this.agent != null) {
            this.agent.hangup();
            // Reports CALLSTATE_END to the listener immediately instead of waiting for the agent.
            // If the agent also calls onUaCallClosed, the listener hears END twice.
            this.onUaCallClosed(this.agent);
            return 1;
        } else
            return 0;
    }

    /**
     * 启动核心。
     */
    @Override
    public int startCore() {
        return 0;
    }

    /**
     * 停止核心。
     */
    @Override
    public int stopCore() {
        if (this.agent != null) {
            // Only unregisters, leaving the provider running until destroy halts it. Returns 0
            // regardless of the agent, whereas unregister returns 1.
            this.agent.unregisterall();
        }
        return 0;
    }

    /**
     * 取消注册。
     */
    @Override
    public int unregister() {
        if (this.agent != null) {
            this.agent.unregisterall();
        }
        return 1;
    }
}
