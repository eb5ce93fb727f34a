/*
 * Implements the engine entry point. Startup prepares preferences, the license and server
 * addresses, then registers a connectivity receiver. Register checks the account, the license
 * window and the network, starts the nucleus connection and the signaling agent, and creates the
 * six services. Registration finishes asynchronously: a callback that calls the agent's register
 * is posted from onNucleusConnected or onStarted, and onRegisterStateChanged turns the agent's
 * state reports into listener events on the UI thread. A ten-second timeout task and a one-second
 * throttle stop attempts from overlapping; the getters create services lazily after startup, and
 * shutdown stops and clears them.
 */
package cube.core;

import android.app.ActivityManager;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;

import cube.impl.call.CallServiceImpl;
import cube.impl.call.RTCWorker;
import cube.impl.conference.ConferenceServiceImpl;
import cube.impl.group.GroupServiceImpl;
import cube.impl.media.MediaServiceImpl;
import cube.impl.media.MediaServiceImpl.MEDIA_OPERATE;
import cube.impl.message.MessageServiceImpl;
import cube.impl.net.CubeHttp;
import cube.impl.net.FileNucleusTransferManager;
import cube.impl.signaling.AgentListener;
import cube.impl.signaling.SignalingAgent;
import cube.impl.signaling.SignalingListener;
import cube.impl.signaling.SignalingWorker;
import cube.impl.whiteboard.WhiteboardServiceImpl;
import cube.service.CubeConfig;
import cube.service.CubeEngine;
import cube.service.CubeErrorCode;
import cube.service.RegistrationListener;
import cube.service.RegistrationState;
import cube.service.Session;
import cube.service.Version;
import cube.service.call.CallDirection;
import cube.service.call.CallService;
import cube.service.conference.ConferenceService;
import cube.service.group.GroupService;
import cube.service.live.LiveChannelService;
import cube.service.media.MediaService;
import cube.service.media.VideoSize;
import cube.service.message.MessageService;
import cube.service.whiteboard.WhiteboardService;
import cube.utils.CubePreferences;
import cube.utils.Log;
import cube.utils.NetworkStatus;
import cube.utils.Size;
import cube.utils.UIHandler;
import cube.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Listens to the nucleus connection and to the signaling agent. Most call-event callbacks below
 * have empty bodies; the registration, start and mode callbacks are the ones that act.
 */
public class EngineRoot extends CubeEngine implements NucleusConnectionListener, AgentListener,SignalingListener {

    /**
     * Static, so all instances share one session, and each constructor call replaces it.
     */
    static Session session = null;
    private boolean started = false;
    /**
     * Static as well, so shutdown, isRunningForeground and the RTC start use whichever context the
     * last startup stored.
     */
    static Context mContext = null;
    /**
     * Set from register's automatic flag. While it is true, onRegisterStateChanged and
     * RegisterTimeoutTask update state without notifying listeners, and the first success clears
     * it again.
     */
    public static boolean autosign = false;
    SignalingAgent signalingAgent = null;

    /**
     * Deferred registration step built once by register. onNucleusConnected or onStarted posts it,
     * and releaseCallback cancels and clears it.
     */
    private Runnable callback = null;
    /**
     * Held only while posting callback to the UI handler.
     */
    private Object lock = new Object();

    CubeConfig config = new CubeConfig();
    CubeLicense license = new CubeLicense();

    /**
     * Read once per instance from the cube.server system property. When a license is loaded, init
     * and initRTC overwrite it with the license's first cube server.
     */
    private String server = System.getProperty("cube.server", "203.0.113.10");
    private int port = 7008;

    /**
     * Copied from server when the field initialisers run, so later changes to server do not reach
     * it. The SignalingAgent is built from this value.
     */
    private String sip_server = server;
    private int sip_port = 5060;

    private String ice_server = "203.0.113.11";
    private int ice_port = 3478;
    private String ice_username;
    private String ice_password;

    List<RegistrationListener> registrationListeners = new ArrayList<>();

    private String username = null;
    private String password = null;
    private String displayname = null;
    /**
     * Time of the last register call that passed the throttle. The initial zero lets the first
     * call through.
     */
    private long startRegisterTime = 0;
    /**
     * 10 * 1000 = 10000 ms before RegisterTimeoutTask reports a failure.
     */
    private final long registerTimeout = 10 * 1000;

    private ConnectionChangeReceiver connectionChangeReceiver;
    /**
     * Starts true, so pause does nothing until resume has run while the app was in the foreground.
     */
    private boolean isSleep = true;

    RTCWorker rtcWorker = null;
    private CallService callService = null;
    private GroupService groupService = null;
    private MediaService mediaService = null;
    private MessageService messageService = null;
    private ConferenceService conferenceService = null;
    private WhiteboardService whiteboardService = null;



    /**
     * Non-null while a registration attempt is pending, and register treats it as an in-progress
     * flag. releaseRegisterTimer clears it.
     */
    private RegisterTimeoutTask registerTimeoutTask = null;

    public EngineRoot() {
        session = new Session();
    }

    @Override
    public boolean startup(Context context) {

        // A second startup is refused and returns false without touching any state.
        if (started) {
            Log.i("fldycube","already startup");
            return false;
        }
        mContext = context;

        Log.i("fldy", "CubeEngine#Startup Version:"+ Version.getDescription()+"WB:11719 CC:"+net.cellcloud.Version.getNumbers());

        // Preferences must exist before init runs, because init writes the transport, codec and
        // resource settings into them.
        CubePreferences.init(context);
        Log.isPrint = isDebug(context);

        // 初始化 license
        license.init(context);

        // 初始化
        init();

        // 检查 License 更新
        checkLicenseUpdate();

        // 打印设备信息
        Utils.logDeviceInfo("CubeEngine");

        // The receiver is registered last. shutdown unregisters it through the static context.
        registerReceiver(context);
        started = true;
        return true;
    }

    @Override
    public boolean hasStarted() {
        return started;
    }

    @Override
    public void shutdown() {
        Log.i("CubeEngine#Shutdown");

        // Cancels any pending timeout so that no timeout failure is reported during teardown.
        releaseRegisterTimer();


        // Services are stopped in this order: signaling agent, then message service, then group
        // service. The remaining services are only dropped.
        if (null != this.signalingAgent) {
            this.signalingAgent.stop();
            signalingAgent = null;
        }

        if (null != this.messageService) {
            ((MessageServiceImpl)messageService).stop();
            messageService = null;
        }

        if (null != groupService) {
            ((GroupServiceImpl)groupService).stop();
            groupService = null;
        }

        // A fresh license object forces the next startup to initialise it again from the context.
        license = new CubeLicense();
        callService = null;
        mediaService = null;
        conferenceService = null;
        whiteboardService = null;

        // The nucleus connection is stopped after the services that use it.
        NucleusAssistant.getInstance().stop();

        // The RTC worker is stopped on the UI thread, matching initRTC, which starts it there.
        UIHandler.runOnUiThreadAsync(new Runnable() {
            @Override
            public void run() {
                if (rtcWorker != null) {
                    rtcWorker.stop();
                    rtcWorker = null;
                }
            }
        });
        UIHandler.dispose();

        // Cleared before unregistering the receiver, so a later startup is accepted.
        started = false;

        unregisterReceiver(mContext);
    }

    @Override
    public void pause() {
        // Sleeps only when currently awake and the app's package is not the top task. A repeated
        // pause, or a pause while still in the foreground, does nothing.
        if (isSleep) {
            return;
        } else if (isRunningForeground()) {
            return;
        } else {
            isSleep = true;
            Log.i("fldy", "CubeEngine#Pause");

            NucleusAssistant.getInstance().sleep();
        }
    }

    @Override
    public void resume() {
        // Wakes only when currently asleep and the app is back in the foreground.
        if (!isSleep) {
            return;
        } else if (!isRunningForeground()) {
            return;
        } else {
            isSleep = false;
            Log.i("fldy", "CubeEngine#Resume");

            NucleusAssistant.getInstance().wakeup();

            // After waking, if the session is not registered, it re-registers with the stored
            // credentials in automatic mode, so listeners are not notified of its progress.
            if (!isRegistered()) {
                String[] userinfo = CubePreferences.getUserInfo();
                if(userinfo[0]!=null && userinfo[1]!=null ) {
                    // The stored entries are passed as username, password and display name, and
                    // the display name falls back to the first entry when it is null.
                    register(userinfo[0], userinfo[1], (userinfo[2] != null) ? userinfo[2] : userinfo[0], true);
                }
            }
        }
    }
    @Override
    public Session getSession() {
        return session;
    }


    @Override
    public LiveChannelService getLiveChannelService() {
        // Always returns null; no live channel service is created.
        Log.e("fldy"+ String.valueOf(EngineRoot.class), "developing ...");
        return null;
    }

    @Override
    public CallService getCallService() {
        // Created on first use only after startup. Before startup, the current field is returned,
        // which may be null.
        if (started && callService == null) {
            initCallService();
        }
        return callService;
    }

    @Override
    public MessageService getMessageService() {
        if (started && messageService == null) {
            initMessageService();
        }
        return messageService;
    }

    @Override
    public GroupService getGroupService() {
        if (started && groupService == null) {
            initGroupService();
        }
        return groupService;
    }

    @Override
    public MediaService getMediaService() {
        if (started && mediaService == null) {
            initMediaService();
        }
        return mediaService;
    }

    @Override
    public ConferenceService getConferenceService() {
        if (started && conferenceService == null) {
            initConferenceService();
        }
        return conferenceService;
    }

    @Override
    public WhiteboardService getWhiteboardService(){
        if (started && whiteboardService == null) {
            initWhiteboardService();
        }
        return whiteboardService;
    }

    @Override
    public boolean register(String username, String password) {
        return register(username, password, null);
    }

    @Override
    public boolean register(String username, String password, String displayname) {
        return register(username, password, displayname, false);
    }

    public boolean register(String username, String password, String displayname, boolean automatic) {
        // Calls within one second of the last accepted call return true and do nothing. For
        // example, a call at 5000 ms followed by one at 5600 ms gives 600 < 1000, so the second
        // call is ignored.
        if (System.currentTimeMillis() - startRegisterTime < 1000) {
            return true;
        }

        startRegisterTime = System.currentTimeMillis();

        // A pending timeout task means an attempt is still running. Otherwise the 10-second
        // timeout is armed before any check, and the failure paths release it.
        if (null != registerTimeoutTask) {
            // 正在注册过程中，不重复响应注册
            return true;
        }
        else{
            registerTimeoutTask = new RegisterTimeoutTask();
            UIHandler.postDelayed(registerTimeoutTask, registerTimeout);
        }

        // Static field, so the automatic flag applies engine-wide to the next state reports.
        this.autosign = automatic;
        this.username = username;
        this.password = password;
        this.displayname = displayname;
        // The session id and name are set before validation, so failure callbacks carry the
        // attempted account. A null display name falls back to the username.
        session.setCubeId(username);
        session.setDisplayName((displayname == null && username != null) ? username : displayname);

        // Missing credentials fail at once with InvalidAccount. The report is posted to the UI
        // thread, and the method returns false.
        if (null == username || null == password) {
            UIHandler.runOnUiThreadAsync(new Runnable() {
                @Override
                public void run() {
                    session.setRegistrationState(RegistrationState.RegistrationFailed);
                    if (registrationListeners.size() > 0) {
                        Log.e("fldy" + EngineRoot.class, "onRegistrationFailed:" + CubeErrorCode.InvalidAccount);
                        for (RegistrationListener l : registrationListeners) {
                            l.onRegistrationFailed(session, CubeErrorCode.InvalidAccount);
                        }
                    }
                }
            });

            releaseRegisterTimer();
            return false;
        }

        if (license.isInit()) {
            // Fails with LicenseOutDate when the current time is outside [beginDate, endDate]. For
            // example, with begin 100, end 200 and now 250, the attempt is rejected.
            Log.i("fldy"+ String.valueOf(EngineRoot.class),"证书有效期："+Utils.formatDate(license.getBeginDate())+"-"+Utils.formatDate(license.getEndDate()));
            // 判断当前时间是否在有效期内
            if (System.currentTimeMillis() < license.getBeginDate() || System.currentTimeMillis() > license.getEndDate()) {
                UIHandler.runOnUiThreadAsync(new Runnable() {
                    @Override
                    public void run() {
                        session.setRegistrationState(RegistrationState.RegistrationFailed);
                        if (registrationListeners.size() > 0) {
                            session.setCubeId(username.toString());
                            Log.e("fldy" + EngineRoot.class, "onRegistrationFailed:" + CubeErrorCode.LicenseOutDate);
                            for (RegistrationListener l : registrationListeners) {
                                l.onRegistrationFailed(session, CubeErrorCode.LicenseOutDate);
                            }
                        }
                    }
                });
                return false;
            }

            // The username is parsed as a decimal long and must lie in [beginNumber, endNumber].
            // For example, a range of 1000–1999 rejects 2000 with InvalidAccount. A non-numeric
            // name throws NumberFormatException here.
            if ((license.getBeginNumber() > Long.valueOf(username) ||
                    license.getEndNumber() < Long.valueOf(username))) {
                // 该 cubeid 被包装在有效期内，但是 id 并没有开放权限
                UIHandler.runOnUiThreadAsync(new Runnable() {
                    @Override
                    public void run() {
                        session.setRegistrationState(RegistrationState.RegistrationFailed);
                        if (registrationListeners.size() > 0) {
                            session.setCubeId(username.toString());
                            Log.e("fldy" + EngineRoot.class, "onRegistrationFailed:" + CubeErrorCode.InvalidAccount);
                            for (RegistrationListener l : registrationListeners) {
                                l.onRegistrationFailed(session, CubeErrorCode.InvalidAccount);
                            }
                        }
                    }
                });
                return false;
            }
        }

        // With no network, listeners get NetworkNotReachable, the timeout is released and the
        // method returns false.
        if (Utils.isNetworkAvailable(mContext) == NetworkStatus.NotReachable) {
            if (registrationListeners.size() > 0) {
                UIHandler.runOnUiThreadAsync(new Runnable() {
                    @Override
                    public void run() {
                        session.setRegistrationState(RegistrationState.RegistrationFailed);
                        Log.e("fldy" + EngineRoot.class, "onRegistrationFailed:" + CubeErrorCode.NetworkNotReachable);
                        for (RegistrationListener l : registrationListeners) {
                            l.onRegistrationFailed(session, CubeErrorCode.NetworkNotReachable);
                        }
                    }
                });
            }

            releaseRegisterTimer();
            return false;
        }

        // When no agent is working, the state moves to progress and the connection is built up.
        // The actual register call waits for the callback.
        if (null == signalingAgent || !signalingAgent.isWorking()) {
            session.setRegistrationState(RegistrationState.RegistrationProgress);
            // Built only once and reused across attempts until releaseCallback clears it. It reads
            // the username and password fields when it runs, not when it is built.
            if (callback == null) {
                callback = new Runnable() {
                    @Override
                    public void run() {
                        Log.i("fldyssp", "register");
                        // Runs on the UI handler after the nucleus and the agent are up. A false
                        // return is reported to listeners as NetworkNotReachable.
                        boolean ret = signalingAgent.register(username, password);
                        if (!ret) {
                            session.setRegistrationState(RegistrationState.RegistrationFailed);

                            if (registrationListeners.size() > 0) {
                                UIHandler.runOnUiThreadAsync(new Runnable() {
                                    @Override
                                    public void run() {
                                        for (RegistrationListener l : registrationListeners) {
                                            l.onRegistrationFailed(session, CubeErrorCode.NetworkNotReachable);
                                        }
                                    }
                                });
                            }
                        }
                    }
                };
            }

            // 启动信令
            if (null == this.signalingAgent) {
                // initSignaling also starts the nucleus connection. Its connect event, together
                // with the agent's start event, triggers the posted callback.
                initSignaling();
                startSignaling();
            } else {
                startSignaling();
            }

            // Every service is created here so they exist before the getters are used. Each init
            // returns early if its service already exists.
            initMessageService();
            initMediaService();
            initGroupService();
            initCallService();
            initConferenceService();
            initWhiteboardService();

            return true;
        } else {
            // 针对已经启动了信令的注册操作
            if (RegistrationState.RegistrationSucceed == session.getRegistrationState()) {
                // The agent is already working and registered, so success is reported again
                // without contacting the server.
                if (registrationListeners.size() > 0) {
                    UIHandler.runOnUiThreadAsync(new Runnable() {
                        @Override
                        public void run() {
                            for (RegistrationListener l : registrationListeners) {
                                l.onRegistrationSucceed(session);
                            }
                        }
                    });
                }

                return true;
            } else if (RegistrationState.RegistrationProgress == session.getRegistrationState()) {
                // An attempt is already under way, so listeners only get another progress event.
                if (registrationListeners.size() > 0) {
                    UIHandler.runOnUiThreadAsync(new Runnable() {
                        @Override
                        public void run() {
                            for (RegistrationListener l : registrationListeners) {
                                l.onRegistrationProgress(session);
                            }
                        }
                    });
                }

                return true;
            }
            else if (RegistrationState.RegistrationSucceed != session.getRegistrationState()) {
                // 信令工作中但是当前没有注册成功
                if (signalingAgent.isWorking()) {
                    // 向节点注册
                    if (signalingAgent.register(username, password)) {
                        return true;
                    }
                    else {
                        return false;
                    }
                } else {
                    session.setRegistrationState(RegistrationState.RegistrationProgress);
                    if (callback != null) {
                        callback = new Runnable() {
                            @Override
                            public void run() {
                                signalingAgent.register(username, password);
                            }
                        };
                    }

                    return signalingAgent.start(mContext);
                }
            }
            else {
                return false;
            }
        }
    }

    /**
     * Requires both a cube id and the succeeded state, so a session cleared by unregister counts
     * as not registered.
     */
    public boolean isRegistered() {
        return getSession().getCubeId() != null && RegistrationState.RegistrationSucceed == getSession().getRegistrationState();
    }


    @Override
    public boolean isRegistered(String cubeId) {
        // Like the method above, but the stored cube id must also equal the given one; null never
        // matches.
        return cubeId!=null && cubeId.equals(getSession().getCubeId()) &&RegistrationState.RegistrationSucceed == getSession().getRegistrationState();
    }



    @Override
    public boolean unregister() {
        // Forgets the stored user so resume cannot re-register, and cancels any pending timeout
        // and callback.
        CubePreferences.removeUser();
        releaseRegisterTimer();
        releaseCallback();
        // The agent is told to unregister only when some state was reached. The method returns
        // true in every case.
        if (RegistrationState.RegistrationNone != session.getRegistrationState()) {
            if (null != signalingAgent) {
                signalingAgent.unregister();
            }

            if (null != session) {
                session.setRegistrationState(RegistrationState.RegistrationNone);
                session.setCubeId(null);
            }
        }

        return true;
    }

    @Override
    public boolean setResourcePath(String path) {
        return CubePreferences.setResourcePath(path);
    }

    @Override
    public void setCubeConfig(CubeConfig config) {
        if (null != config) {
            this.config = config;
            String.valueOf(this.config.getVideoSize().getWidth());
            String.valueOf(this.config.getVideoSize().getHeight());
            // SMART picks a camera preview size. The loop stops at the first size whose longer
            // side is below the QVGA width, so ideal ends up as the last size before that point.
            if (config.getVideoSize() == VideoSize.SMART) {
                VideoSize targetVS = VideoSize.QVGA;
                Size ideal = null;
                List<Size> sizes = Utils.getCameraSupportedPreviewSizes(true);
                if (sizes != null) {
                    for (Size size : sizes) {
                        // For example, with sizes 1280x720, 640x480, 176x144 and a target width of
                        // 320, ideal becomes 1280x720, then 640x480. The loop breaks at 176,
                        // leaving 640x480.
                        int maxVal = (size.width > size.height) ? size.width : size.height;
                        if (maxVal < targetVS.getWidth()) {
                            break;
                        } else {
                            ideal = size;
                        }
                    }
                }

                String cameraResolution_w = "320";
                String cameraResolution_h = "240";
                // A found size is only logged. When none qualifies, the config is switched to QVGA
                // and the fallback 320 x 240 is logged.
                if (null != ideal) {
                    cameraResolution_w = String.valueOf(ideal.width);
                    cameraResolution_h = String.valueOf(ideal.height);
                } else {
                    config.setVideoSize(VideoSize.QVGA);
                }

                Log.i("Smart video size is: " + cameraResolution_w + " x " + cameraResolution_h);
            }
        }
    }

    @Override
    public CubeConfig getCubeConfig() {
        return config;
    }

    @Override
    public void addRegistrationListener(RegistrationListener l) {
        // Null and duplicate listeners are ignored, so each listener is notified at most once per
        // event.
        if (null != l) {
            if (!registrationListeners.contains(l)) {
                registrationListeners.add(l);
            }
        }
    }

    @Override
    public void removeRegistrationListener(RegistrationListener l) {
        if (null != l) {
            registrationListeners.remove(l);
        }
    }

    private void init() {
        // Forces IPv4 sockets for the connections the engine opens later.
        System.setProperty("java.net.preferIPv6Addresses", "false");
        System.setProperty("java.net.preferIPv4Stack", "true");

        // 配置
        if (this.config != null) {
            // Config values are copied into preferences. Null resource directories and codecs
            // leave the existing preference unchanged.
            CubePreferences.setTransportProtocol(this.config.getTransportProtocol());
            CubePreferences.setSupportSip(this.config.isSupportSip());

            String dir = this.config.getResourceDir();
            if (null != dir) {
                if (!CubePreferences.setResourcePath(dir)) {
                    Log.i("fldy", "资源目录设置失败");
                }
            }

            String audioCodec = this.config.getAudioCodec();
            if (null != audioCodec) {
                CubePreferences.setAudioCodec(audioCodec);
            }

            String videoCodec = this.config.getVideoCodec();
            if (null != videoCodec) {
                CubePreferences.setVideoCodec(videoCodec);
            }
        }

        // cellcloud server
        if (this.license.isInit()) {
            // 取第一个
            this.server = this.license.getCubeServers().get(0).getHost();
            // Only the first entry of each license server list is used, so each list must hold at
            // least one entry when the license is initialised.
            this.port = this.license.getCubeServers().get(0).getPort();

            // sip server
            this.sip_server = this.license.getSipServers().get(0).getHost();
            this.sip_port = this.license.getSipServers().get(0).getPort();

            // ice server
            this.ice_server = this.license.getIceServers().get(0).getHost();
            this.ice_port = this.license.getIceServers().get(0).getPort();

            this.ice_username = this.license.getIceServers().get(0).getUsername();
            this.ice_password = this.license.getIceServers().get(0).getPassword();
        }
    }

    /**
     * 初始化 RTC Worker 。
     */
    private void initRTC() {
        if (null == rtcWorker) {
            try {
                // The worker implementation is loaded by name. If loading or creation fails,
                // rtcWorker stays null, and the later steps and services skip RTC work.
                Class<?> clazz = Class.forName("cube.rtc.RTCWorkerImpl");
                rtcWorker = (RTCWorker) clazz.newInstance();
            } catch (InstantiationException e) {
                rtcWorker = null;
                Log.e("fldy", e.getMessage());
            } catch (IllegalAccessException e) {
                rtcWorker = null;
                Log.e("fldy", e.getMessage());
            } catch (ClassNotFoundException e) {
                rtcWorker = null;
                Log.e("fldy", e.getMessage());
            }
        }
        // Start is posted asynchronously to the UI thread, so it may run after the ICE servers
        // below have been added.
        UIHandler.runOnUiThreadAsync(new Runnable() {
            @Override
            public void run() {
                if (rtcWorker != null) {
                    rtcWorker.start(mContext, config.isHardwareDecoding());
                }
            }
        });

        if (null != rtcWorker) {
            // 添加 ICE 服务器配置
            if (this.license.isInit()) {
                // Server fields are refreshed from the license again, because the license may have
                // been initialised after init ran.
                this.server = this.license.getCubeServers().get(0).host;
                this.port = this.license.getCubeServers().get(0).port;

                this.sip_server = this.license.getSipServers().get(0).host;
                this.sip_port = this.license.getSipServers().get(0).port;


                // ice server
                this.ice_server = this.license.getIceServers().get(0).host;
                this.ice_port = this.license.getIceServers().get(0).port;

                this.ice_username = this.license.getIceServers().get(0).username;
                this.ice_password = this.license.getIceServers().get(0).password;

                int count = this.license.getIceServers().size();
                // Every license ICE server is added, with host and port passed twice plus its
                // credentials.
                for (int i = 0; i < count; ++i) {
                    if (null != rtcWorker) {
                        rtcWorker.addICEServer(this.license.getIceServers().get(i).host, this.license.getIceServers().get(i).port,
                                this.license.getIceServers().get(i).host, this.license.getIceServers().get(i).port,
                                this.license.getIceServers().get(i).username, this.license.getIceServers().get(i).password);
                    }
                }
            } else {
                if (null != rtcWorker) {
                    // Without a license, the single ICE server from the fields is used, with
                    // credentials that may still be null.
                    rtcWorker.addICEServer(this.ice_server, this.ice_port, this.ice_server, this.ice_port,
                            this.ice_username, this.ice_password);
                }
            }
        }
    }

    private void initSignaling() {
        // The nucleus connection is started first, so the agent built next can use it.
        initCellcloud();

        if (null == this.signalingAgent) {
            // The agent uses the SIP server and port, and the engine receives its events as
            // listener.
            this.signalingAgent = new SignalingAgent(this.sip_server, this.sip_port, this);
            this.signalingAgent.addListener(this);
        }
    }

    private void startSignaling() {
        if(this.signalingAgent !=null) {
            this.signalingAgent.start(mContext);
            // 将信令 agent 作为网络接收器
            ConnectionChangeReceiver.addConnectionChangeListener(signalingAgent);
        }
    }

    private void initCallService() {
        // 初始化 RTC
        if (null == rtcWorker) {
            // Calls need both the RTC worker and the signaling agent, so both are created before
            // the service.
            initRTC();
        }

        // 初始化对应的 SignalingAgent
        if (null == signalingAgent) {
            initSignaling();
            startSignaling();
        }
        // 避免 callService 重复初始化
        if(null == callService) {
            this.callService = new CallServiceImpl(signalingAgent, rtcWorker);
        }
    }

    private void initGroupService() {
        if (null == groupService) {
            // Created with a null argument and started at once with the static context.
            this.groupService = new GroupServiceImpl(null);
            ((GroupServiceImpl)groupService).start(mContext);
        }
    }

    private void initMediaService() {
        // 初始化 RTC
        if (null == rtcWorker) {
            initRTC();
        }

        // 初始化对应的 SignalingAgent
        if (null == signalingAgent) {
            initSignaling();
            startSignaling();
        }
        if(null == mediaService) {
            this.mediaService = new MediaServiceImpl(mContext,rtcWorker, signalingAgent);
        }
    }

    private void initMessageService() {
        if(null == messageService) {
            // 启动消息服务
            CubeHttp.setWbServer(license.getWbServer());

            this.messageService = new MessageServiceImpl();
            ((MessageServiceImpl)messageService).start(mContext);

            // The file transfer manager is started together with the message service.
            FileNucleusTransferManager.getInstance().start();
        }
    }

    private void initCellcloud() {
        // Starts the nucleus only when it is neither connected nor started, so repeated calls do
        // not open a second connection.
        if (!NucleusAssistant.getInstance().isConnected() && !NucleusAssistant.getInstance().isStarted()) {
            // 初始化 cellcloud 节点
            NucleusAssistant.getInstance().setNucleusConnectionListener(this);
            // The engine is set as connection listener before start, so the first connect event
            // reaches onNucleusConnected.
            NucleusAssistant.getInstance().start(mContext, this.server, this.port);

            // 将节点内核作为网络接收器
            ConnectionChangeReceiver.addConnectionChangeListener(NucleusAssistant.getInstance());
        }
    }

    /**
     * 初始化会议服务。
     */
    private void initConferenceService() {
        if (null == this.conferenceService) {
            this.conferenceService = new ConferenceServiceImpl();
        }
    }
    private void initWhiteboardService(){
        if (null==whiteboardService){
            CubeHttp.setWbServer(license.getWbServer());
            // The HTTP layer and the service both get the license's whiteboard server.
            this.whiteboardService = new WhiteboardServiceImpl(license.getWbServer());
        }
    }

    /**
     * 判断应用程序是否处于调试状态。
     */
    private static boolean isDebug(Context context) {
        boolean debug = false;
        try {
            // True only when the app's debuggable flag is set. Any exception leaves the result
            // false.
            if ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
                debug = true;
        } catch (Exception e) {
        }
        return debug;
    }

    /**
     * 检查 License 是否有效。
     */
    private void checkLicenseUpdate() {
        // The update check runs on its own thread so startup does not block on it.
        new Thread() {
            @Override
            public void run() {
                license.checkUpdate();
            }
        }.start();
    }

    /**
     * 程序是否处于前台运行。
     */
    private boolean isRunningForeground() {
        boolean flag = false;
        String nowPackageName;
        if (mContext != null) {
            String localPackageName = mContext.getPackageName();
            ActivityManager localActivityManager = (ActivityManager)  mContext.getSystemService(Context.ACTIVITY_SERVICE);
            // Reads the package of the top activity in the most recent task and compares it with
            // this app's package. With a null context, the result is false.
            nowPackageName = localActivityManager.getRunningTasks(1).get(0).topActivity.getPackageName();
            if ((localPackageName != null) && (nowPackageName != null) && (nowPackageName.equals(localPackageName))) {
                flag = true;
            }
        }

        return flag;
    }

    private void registerReceiver(Context context) {
        if (null != context) {
            // 注册 Connectivity 广播接收器
            IntentFilter intentFilter = new IntentFilter();
            // Connectivity changes and the per-minute time tick both go to the same receiver.
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            intentFilter.addAction(android.content.Intent.ACTION_TIME_TICK);
            connectionChangeReceiver = new ConnectionChangeReceiver();
            //注册广播接收者
            context.registerReceiver(connectionChangeReceiver, intentFilter);
        }
    }

    private void unregisterReceiver(Context context) {
        if (null != context) {
            context.unregisterReceiver(connectionChangeReceiver);
        }
    }

    private void releaseCallback() {
        if (null != callback) {
            // Removes any pending post of the callback and clears it, so the next register builds
            // a new one.
            UIHandler.removeCallbacks(callback);
            callback = null;
        }
    }

    final void releaseRegisterTimer() {
        if (null != registerTimeoutTask) {
            // Removes the pending timeout and clears the field, which lets the next register start
            // a new attempt.
            UIHandler.removeCallbacks(registerTimeoutTask);
            registerTimeoutTask = null;
        }
    }

    @Override
    public Context getContext(){
        return mContext;
    }

    @Override
    public void onNucleusConnected(String tag, String address) {

        // Only the signaling cellet's connection matters. The callback is posted 100 ms later if
        // it exists and the session is not yet registered.
        if (NucleusAssistant.SignalingCelletIdentifier.equals(tag)){
            if(!isRegistered() && null != callback) {
                synchronized (lock) {
                    UIHandler.postDelayed(callback, 100);
                }
            }
        }
    }

    @Override
    public void onIncall(SignalingWorker signalingWorker, CallDirection callDirection, String callerNumber, String calleeNumber) {

    }

    @Override
    public void onStarted(SignalingWorker signalingWorker) {
        // Posts the callback only when the nucleus is already connected. Otherwise
        // onNucleusConnected posts it later.
        if (null != callback) {
            if (NucleusAssistant.getInstance().isConnected()) {
                synchronized (lock) {
                    UIHandler.postDelayed(callback, 100);
                }
            }
        }
    }

    @Override
    public void onStopped(SignalingWorker signalingWorker) {

    }

    @Override
    public void onInvite(SignalingWorker signalingWorker, CallDirection callDirection, String callerNumber, String calleeNumber) {

    }

    @Override
    public void onRinging(SignalingWorker signalingWorker, String peerId) {

    }

    @Override
    public void onProgress(SignalingWorker signalingWorker, String peerId) {

    }

    @Override
    public void onEnd(SignalingWorker signalingWorker, String peerId) {

    }

    @Override
    public void onFailed(SignalingWorker signalingWorker, String callerNumber, CubeErrorCode cubeErrorCode) {

    }

    @Override
    public void onRegisterStateChanged(SignalingWorker signalingWorker, RegistrationState registrationState) {
        // Clears the callback on every report, and releases the timeout on any state except
        // progress, since those states end the attempt.
        synchronized (registrationState){
            Log.i("fldycube","state:"+registrationState);
            releaseCallback();
            if (RegistrationState.RegistrationProgress != registrationState) {
                releaseRegisterTimer();
            }

            // The previous state is captured before any update, so the progress branch can tell a
            // fresh attempt from a repeat.
            RegistrationState oldState = (null != session) ? session.getRegistrationState() : RegistrationState.RegistrationNone;
            // In automatic mode, the state is stored at once, and the branches below return before
            // notifying listeners.
            if (autosign) {
                session.setRegistrationState(registrationState);
            }


            if (RegistrationState.RegistrationProgress == registrationState) {
                if (autosign) {
                    return;
                }

                // Progress is announced only when coming from none, failed or cleared. A second
                // progress report does not repeat it.
                if ((oldState == RegistrationState.RegistrationNone || oldState == RegistrationState.RegistrationFailed || oldState == RegistrationState.RegistrationCleared)) {
                    if (registrationListeners.size() > 0) {
                        UIHandler.runOnUiThreadAsync(new Runnable() {
                            @Override
                            public void run() {
                                for (RegistrationListener l : registrationListeners) {
                                    l.onRegistrationProgress(session);
                                }
                            }
                        });
                    }
                }
            } else if (RegistrationState.RegistrationSucceed == registrationState) {
                // The first success after an automatic register clears the flag silently. Later
                // successes notify listeners again.
                if (autosign) {
                    autosign = false;
                    return;
                }

                // Credentials are saved only on success; resume reads them back to re-register
                // automatically.
                CubePreferences.initUser(username, password, displayname);

                if(oldState == RegistrationState.RegistrationSucceed){
                    if (registrationListeners.size() > 0) {
                        UIHandler.runOnUiThreadAsync(new Runnable() {
                            @Override
                            public void run() {
                                for (RegistrationListener l : registrationListeners) {
                                    l.onRegistrationSucceed(session);
                                }
                            }
                        });
                    }
                }
                else{
                    if (registrationListeners.size() > 0) {
                        UIHandler.runOnUiThreadAsync(new Runnable() {
                            @Override
                            public void run() {
                                Log.i("fldy" + EngineRoot.class, "onRegistrationSucceed:");
                                for (RegistrationListener l : registrationListeners) {
                                    l.onRegistrationSucceed(session);
                                }
                            }
                        });
                    }
                }

            } else if (RegistrationState.RegistrationFailed == registrationState) {

                if (autosign) {
                    return;
                }

                // When the network is down, the failure is reported as NetworkNotReachable and the
                // saved user is kept. Otherwise the saved user is removed and the failure is
                // reported as Unauthorized.
                if(Utils.isNetworkAvailable(mContext) == NetworkStatus.NotReachable) {
                    if (registrationListeners.size() > 0) {
                        UIHandler.runOnUiThreadAsync(new Runnable() {
                            @Override
                            public void run() {
                                Log.e("fldy" + EngineRoot.class, "onRegistrationFailed:" + CubeErrorCode.NetworkNotReachable);
                                for (RegistrationListener l : registrationListeners) {
                                    l.onRegistrationFailed(session, CubeErrorCode.NetworkNotReachable);
                                }
                            }
                        });
                    }
                }
                else{
                    CubePreferences.removeUser();
                    if (registrationListeners.size() > 0) {
                        UIHandler.runOnUiThreadAsync(new Runnable() {
                            @Override
                            public void run() {
                                Log.e("fldy" + EngineRoot.class, "onRegistrationFailed:" + CubeErrorCode.Unauthorized);
                                for (RegistrationListener l : registrationListeners) {
                                    l.onRegistrationFailed(session, CubeErrorCode.Unauthorized);
                                }
                            }
                        });
                    }
                }

            } else if (RegistrationState.RegistrationCleared == registrationState) {

                // A cleared state is not reported in automatic mode.
                if (autosign) {
                    return;
                }

                if (registrationListeners.size() > 0) {
                    UIHandler.runOnUiThreadAsync(new Runnable() {
                        @Override
                        public void run() {
                            for (RegistrationListener l : registrationListeners) {
                                l.onRegistrationCleared(session);
                            }
                        }
                    });
                }

            }
            // Non-automatic paths reach here and store the new state. Automatic paths that
            // returned early stored it above.
            session.setRegistrationState(registrationState);
        }

    }

    @Override
    public void onMediaConsult(SignalingWorker signalingWorker, String peerId, MEDIA_OPERATE operate) {

    }

    @Override
    public void onCandidate(SignalingWorker signalingWorker, String callerNumber, JSONObject candidate) {

    }

    @Override
    public void onModeChanged(int mode) {
        if (null != this.rtcWorker) {
            // SSP mode enables asynchronous candidates and ICE; SIP mode disables both. Any other
            // mode, or a missing RTC worker, changes nothing.
            if (mode == SignalingAgent.MODE_SSP) {
                this.rtcWorker.setAsyncCandidateEnabled(true);
                this.rtcWorker.setIceDisabled(false);
            } else if(mode == SignalingAgent.MODE_SIP) {
                this.rtcWorker.setAsyncCandidateEnabled(false);
                this.rtcWorker.setIceDisabled(true);
            }
        }
    }

    /**
     * Posted by register 10 s before it runs. It runs only if no state report, unregister or
     * failure path removed it first.
     */
    class RegisterTimeoutTask implements Runnable {
        public void run() {
            Log.e("Register timeout");
            // Clears both pending posts so a new register call is accepted, then marks the session
            // as failed.
            releaseRegisterTimer();
            releaseCallback();
            session.setRegistrationState(RegistrationState.RegistrationFailed);
            if (registrationListeners.size() > 0) {
                // Automatic attempts time out silently. Otherwise listeners get RegisterTimeout on
                // the UI thread.
                if (EngineRoot.autosign) {
                    return;
                }
                UIHandler.runOnUiThreadAsync(new Runnable() {
                    @Override
                    public void run() {
                        Log.e("fldy" + EngineRoot.class, "onRegistrationFailed:" + CubeErrorCode.RegisterTimeout);
                        for (RegistrationListener l : registrationListeners) {
                            l.onRegistrationFailed(session, CubeErrorCode.RegisterTimeout);
                        }
                    }
                });
            }
        }
    }
}
