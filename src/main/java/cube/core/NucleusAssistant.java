/*
 * Keeps a client connection to a server alive for three cellets. start boots the Nucleus,
 * registers this object as a talk listener and schedules a one-shot timer whose task calls all
 * three cellets at the stored host and port. Connection-change and time-tick callbacks re-arm that
 * timer whenever the cellets are not all called, and a lost connection hangs up every call and
 * cancels the timer. When a call is refused, the task stops and restarts the Nucleus and then
 * retries after a longer delay. The synchronized create and release methods allow at most one
 * pending timer at a time.
 */
package cube.core;

import android.content.Context;

import cube.utils.Log;

import java.net.InetSocketAddress;
import java.util.Timer;
import java.util.TimerTask;

import net.cellcloud.core.Nucleus;
import net.cellcloud.core.NucleusConfig;
import net.cellcloud.exception.SingletonException;
import net.cellcloud.talk.Primitive;
import net.cellcloud.talk.TalkCapacity;
import net.cellcloud.talk.TalkFailureCode;
import net.cellcloud.talk.TalkListener;
import net.cellcloud.talk.TalkService;
import net.cellcloud.talk.TalkServiceFailure;
import net.cellcloud.util.Utils;

public final class NucleusAssistant implements ConnectionChangeListener, TalkListener {
    public static final String GroupMasterCelletIdentifier = "CubeMaster";
    public static final String MessagingCelletIdentifier = "CubeMessaging";
    /**
     * Delay in milliseconds before the next attempt after the Nucleus has been restarted following
     * a refused call.
     */
    private static final int RESTART_TIME = 1500;
    /**
     * Default delay in milliseconds between connection attempts, also used while waiting for a
     * network.
     */
    private static final int SPACE_TIME = 500;
    public static final String SignalingCelletIdentifier = "CubeSignaling";
    private static final NucleusAssistant instance = new NucleusAssistant();
    /**
     * The three cellets are always called and hung up together as one group, and isConnected
     * requires each of them.
     */
    static String[] identifiers = new String[]{SignalingCelletIdentifier, MessagingCelletIdentifier, GroupMasterCelletIdentifier};
    private boolean isStarted;
    private NucleusConnectionListener listener;
    Context mContext;
    String host;
    int port;
    /**
     * Non-null only while an attempt is pending; createConnectTimer does nothing while it is set.
     */
    private Timer reconnectTimer;
    /**
     * Counts consecutive attempts that found no network. It resets to zero once a network is seen,
     * and the task stops rescheduling itself once it reaches 60.
     */
    int tryTimes;

    public void sleep() {
        if (TalkService.getInstance() != null) {
            TalkService.getInstance().sleep();
        }
    }

    public void wakeup() {
        if (TalkService.getInstance() != null) {
            TalkService.getInstance().wakeup();
        }
    }

    private NucleusAssistant() {
        this.listener = null;
        this.isStarted = false;
        this.mContext = null;
        this.host = null;
        this.port = 0;
        this.tryTimes = 0;
        this.reconnectTimer = null;
    }

    public static NucleusAssistant getInstance() {
        return instance;
    }

    /**
     * Stores the endpoint that every later attempt uses, then boots the Nucleus only if none
     * exists yet. The first attempt is scheduled even when startup fails or a Nucleus already
     * existed.
     */
    public void start(Context ctx, String host, int port) {
        this.mContext = ctx;
        this.host = host;
        this.port = port;
        if (Nucleus.getInstance() == null) {
            try {
                NucleusConfig config = new NucleusConfig();
                config.role = 8;
                config.device = 1;
                Nucleus.createInstance(config, this.mContext);
                if (Nucleus.getInstance().startup()) {
                    this.isStarted = true;
                    if (!TalkService.getInstance().hasListener(this)) {
                        TalkService.getInstance().addListener(this);
                    }
                } else {
                    Log.e("fldycc", "Startup nucleus failed.");
                }
            } catch (SingletonException e) {
                Log.e("fldycc", e.getMessage());
            }
        } else {
            Log.e("fldycc", "Startup nucleus failed.");
        }
        createConnectTimer(SPACE_TIME);
    }

    /**
     * Detaches this object from the talk service, then shuts the Nucleus down if one exists.
     * isStarted is cleared even when no Nucleus is running.
     */
    public void stop() {
        this.isStarted = false;
        TalkService.getInstance().removeListener(this);
        if (Nucleus.getInstance() != null) {
            Nucleus.getInstance().shutdown();
        }
    }

    /**
     * Recreates and starts the Nucleus from the stored context after stop. Unlike start, it does
     * not check for an existing instance and does not set isStarted.
     */
    final void restart() {
        try {
            NucleusConfig config = new NucleusConfig();
            config.role = 8;
            config.device = 1;
            Nucleus.createInstance(config, this.mContext);
            if (Nucleus.getInstance().startup()) {
                if (!TalkService.getInstance().hasListener(this)) {
                    TalkService.getInstance().addListener(this);
                }
            } else {
                Log.e("fldycc", "22Startup nucleus failed.");
            }
        } catch (SingletonException e) {
            Log.e("fldycc", e.getMessage());
        }
    }

    public void setNucleusConnectionListener(NucleusConnectionListener listener) {
        this.listener = listener;
    }

    /**
     * True only when a Nucleus exists and all three cellet identifiers report being called.
     */
    public boolean isConnected() {
        return Nucleus.getInstance() != null && TalkService.getInstance().isCalled(SignalingCelletIdentifier) && TalkService.getInstance().isCalled(MessagingCelletIdentifier) && TalkService.getInstance().isCalled(GroupMasterCelletIdentifier);
    }

    public boolean isStarted() {
        return this.isStarted;
    }

    /**
     * When the network returns, an attempt is scheduled unless the cellets are already connected.
     * When it is lost, all cellet calls are hung up and any pending attempt is cancelled.
     */
    public void onConnectionChange(boolean connected) {
        if (connected) {
            if (!isConnected()) {
                createConnectTimer(SPACE_TIME);
            }
        } else {
            hangUpCall();
            releaseConnectTimer();
        }
    }

    /**
     * Each tick schedules an attempt while disconnected; if a timer is already pending, this has
     * no effect.
     */
    public void onTimeTick(int tick) {
        if (!isConnected()) {
            createConnectTimer(SPACE_TIME);
        }
    }

    public void contacted(String tag, String address) {
        if (this.listener != null) {
            this.listener.onNucleusConnected(tag, address);
        }
    }

    public void quitted(String tag, String address) {
    }

    public void dialogue(String tag, Primitive primitive) {
    }

    /**
     * Any talk failure clears isStarted, but the failure code is only logged and no reconnect is
     * scheduled here.
     */
    public void failed(String tag, TalkServiceFailure failure) {
        this.isStarted = false;
        TalkFailureCode code = failure.getCode();
        if (TalkFailureCode.CALL_FAILED == code) {
            Log.e("fldycc", "Talk service: call faield");
        } else if (TalkFailureCode.NO_NETWORK == code) {
            Log.e("fldycc", "Talk service: no network");
        } else if (TalkFailureCode.TALK_LOST == code) {
            Log.e("fldycc", "Talk service: talk lost");
        } else {
            Log.e("fldycc", "cc connected server failed:" + failure.getCode().getCode() + ": " + failure.getDescription());
        }
    }

    final void hangUpCall() {
        TalkService.getInstance().hangUp(identifiers);
    }

    /**
     * Schedules one ConnectServerCallTask after time milliseconds and ignores further calls while
     * it is pending. For example, a tick arriving during the pending 500 ms wait adds nothing.
     */
    final synchronized void createConnectTimer(int time) {
        if (this.reconnectTimer == null) {
            this.reconnectTimer = new Timer();
            this.reconnectTimer.schedule(new ConnectServerCallTask(this), time);
        }
    }

    /**
     * Cancels and drops the timer so that the next createConnectTimer call can schedule again.
     */
    final synchronized void releaseConnectTimer() {
        if (this.reconnectTimer != null) {
            this.reconnectTimer.cancel();
            this.reconnectTimer.purge();
            this.reconnectTimer = null;
        }
    }

    static class ConnectServerCallTask extends TimerTask {
        final NucleusAssistant owner;

        ConnectServerCallTask(NucleusAssistant owner) {
            this.owner = owner;
        }

        public void run() {
            // Releases its own timer first so that the retries below can schedule a fresh one.
            this.owner.releaseConnectTimer();
            if (Utils.isNetworkConnected(this.owner.mContext)) {
                this.owner.tryTimes = 0;
                if (!this.owner.isConnected()) {
                    // Hangs up any partial calls first so that all three cellets are dialled
                    // together.
                    this.owner.hangUpCall();
                    InetSocketAddress address = new InetSocketAddress(this.owner.host, this.owner.port);
                    TalkCapacity capacity = new TalkCapacity(10, 5000L);
                    capacity.setBlocking(true);
                    // On success the timer is released. Otherwise, if a context, host and nonzero
                    // port were stored, the Nucleus is restarted and another attempt follows 1500
                    // ms later.
                    if (TalkService.getInstance().call(NucleusAssistant.identifiers, address, capacity)) {
                        this.owner.releaseConnectTimer();
                    } else if (this.owner.mContext != null && this.owner.host != null && this.owner.port != 0) {
                        this.owner.stop();
                        this.owner.restart();
                        this.owner.createConnectTimer(RESTART_TIME);
                    }
                }
            } else if (this.owner.tryTimes < 60) {
                // With no network the task retries every 500 ms. After 60 tries, about 30 seconds,
                // it stops until another callback schedules it.
                this.owner.createConnectTimer(SPACE_TIME);
                this.owner.tryTimes++;
            }
        }
    }
}
