/*
 * Adapts a reflectively loaded CubeSipCore to the SignalingWorker interface. start builds the core
 * through startInternal when the network is reachable. onConnectionChange restarts or rebuilds the
 * core and re-registers with the stored credentials, and stop tears the core down. Core events
 * arrive through the SIPCoreListener created in the constructor, which calls
 * changeRegistrationState and fireCallFailed and toggles the calling flag. The working flag gates
 * register, unregister and the call commands. Static timestamps enforce 1500 ms gaps between a
 * stop and the next start, and between a start and a register.
 */
package cube.impl.signaling.sip;

import android.content.Context;
import android.os.SystemClock;

import cube.core.EngineRoot;
import cube.impl.media.MediaServiceImpl.MEDIA_OPERATE;
import cube.impl.signaling.SignalingListener;
import cube.impl.signaling.SignalingWorker;
import cube.service.CubeErrorCode;
import cube.service.RegistrationState;
import cube.utils.Log;
import cube.utils.NetworkStatus;
import cube.utils.Utils;

import java.util.Locale;

import org.json.JSONObject;

public final class SIPWorker implements SignalingWorker {

	/**
	 * Minimum gap in milliseconds between stopTime and a new start, and between startTime and a
	 * register.
	 */
	private static final int MAX_WAIT_TIME = 1500;
	/**
	 * Pause after destroy before a replacement core is built.
	 */
	private static final int MAX_DESTROY_TIME = 2000;

	private boolean started = false;
	private Context mContext = null;

	private String host = null;
	private int port = 0;

	private String username = null;
	private String password = null;

	private CubeSipCore sipCore = null;
	private SIPCoreListener sipCoreListener = null;
	/**
	 * Static, so every SIPWorker instance shares the last stop and start times.
	 */
	private static long stopTime = 0;
	private static long startTime = 0;

	private boolean working = false;
	private RegistrationState regState = RegistrationState.RegistrationNone;
	protected boolean calling = false;

	protected SignalingListener listener = null;
	
	private boolean isNetworkAvailabl;
	private String localIp = null;

	public SIPWorker(String host, int port) {
		this.isNetworkAvailabl = true;
		this.host = host;
		Log.d("fldy", "SIPWorker:"+host + " = " + port);
		this.port = port;

		this.sipCoreListener = new SIPCoreListener(this);
	}

	/**
	 * Returns true when the credentials differ or registration is neither succeeded nor in
	 * progress. The caller has already checked that uid and password are non-null.
	 */
	private boolean isResetRegister(String uid, String password) {
		if (!uid.equals(this.username) || !password.equals(this.password)) {
			return true;
		}

		if (this.regState != RegistrationState.RegistrationSucceed && this.regState != RegistrationState.RegistrationProgress) {
			return true;
		}
		return false;
	}

	private void startInternal() {
		// If the last stop was 400 ms ago, this sleeps 1100 ms so the 1500 ms gap is kept.
		long gapTime = System.currentTimeMillis() - stopTime;
		if (gapTime < MAX_WAIT_TIME) {
			SystemClock.sleep(MAX_WAIT_TIME - gapTime);
		}
		localIp = Utils.getLocalIpAddress(false);
		if(localIp == null){
			localIp = Utils.getLocalIPAddress();
			if (localIp == null) {
				Log.e(SIPWorker.class, "Gets local IP address failed.");
			}
		}
		try {
			// Load SIP service class
			Class<?> serviceClass = Class.forName("cube.sip.CubeSipCoreImpl");
			// Exceptions leave sipCore unset, or set to a previous instance when called from
			// onConnectionChange. The check below then decides working.
			this.sipCore = (CubeSipCore) serviceClass.newInstance();
			// Initializing SIP service
			this.sipCore.init(this.sipCoreListener, this.host, this.port, localIp, this.port, CubeSipCore.TransportType.TRANSPORT_UDP);

		} catch (InstantiationException e) {
			Log.e(SIPWorker.class, e.getMessage());
			this.working = false;
		} catch (IllegalAccessException e) {
			Log.e(SIPWorker.class, e.getMessage());
			this.working = false;
		} catch (ClassNotFoundException e) {
			Log.e(SIPWorker.class, e.getMessage());
			this.working = false;
		}
		if (null == this.sipCore || this.sipCore.startCore() != 0) {
			this.working = false;
		} else {
			this.working = true;
		}

		// Recorded even when startup failed, and register measures its wait from it.
		startTime = System.currentTimeMillis();

	}

	@Override
	public void addListener(SignalingListener listener) {
		this.listener = listener;
	}

	/**
	 * When a SipRegistrationListener is set, it alone receives registration events, and a cleared
	 * state is not forwarded to it. Otherwise the SignalingListener receives every state except
	 * failures whose lowercased info mentions "timeout", which are only logged.
	 */
	protected void changeRegistrationState(RegistrationState state, String info) {
		this.regState = state;
		if(registrationListener != null){
			if(RegistrationState.RegistrationProgress == state){
				registrationListener.onSipRegistrationProcess();
			}else if(RegistrationState.RegistrationSucceed == state){
				registrationListener.onSipRegistrationSucceed();
			}else if(RegistrationState.RegistrationFailed == state){
				registrationListener.onSipRegistrationFailed(CubeErrorCode.Unauthorized);
			}
		}else{
			if(RegistrationState.RegistrationFailed == state && info != null){
				if(info.toLowerCase(new Locale("zh_CN")).contains("timeout")){
					Log.e("fldy","sip:RegistrationFailed:"+info);
				}else{
					listener.onRegisterStateChanged(this, state);
				}
			}else{
				listener.onRegisterStateChanged(this, state);
			}
		}
	}

	protected void fireCallFailed(String phone, int code) {
		// A null conversion result means no listener is told about the failure.
		CubeErrorCode err = CubeErrorCode.convertErrorCode(code);

		// Check error
		if (err == CubeErrorCode.TransportError) {
			// A transport error marks the worker not working, so call and registration commands
			// are refused until a reconnect or restart sets working again.
			this.working = false;
			this.calling = false;
		}

		if (null != err) {
			if (null != this.listener) {
				this.listener.onFailed(this, phone, err);
			}
		}
	}

	protected void fireMonitorStarted() {
	}

	@Override
	public boolean isCalling() {
		return this.calling;
	}
	/**
	 * True when the given host is null or differs from the configured one.
	 */
	public boolean isChange(String host){
		if(host == null){
			return true;
		}
		
		if(!host.equals(this.host)){
			return true;
		}
		
		return false;
	}
	public boolean isRegister(){
		return (regState == RegistrationState.RegistrationSucceed); 
	}
	
	
	@Override
	public boolean isWorking() {
		return this.working;
	}

	@Override
	public void onConnectionChange(boolean connected) {
		if (connected) {
			this.isNetworkAvailabl = true;
			String newIp = Utils.getLocalIpAddress(false);
			// An unchanged or previously unknown local IP keeps the existing core and only
			// restarts it. A new IP tears the core down and builds a fresh one.
			if(this.localIp == null || this.localIp.equals(newIp)){
				if(this.sipCore == null){
					this.startInternal();
				}else{
					if (this.sipCore.startCore() == 0) {
						this.working = true;
					}
				}
			}else{
				if (this.sipCore != null) {
					// Stop SIP core
					this.sipCore.stopCore();
					SystemClock.sleep(200);
					// Destroy
					this.sipCore.destroy();
					SystemClock.sleep(MAX_DESTROY_TIME);
				}
				this.started = true;
				this.regState = RegistrationState.RegistrationNone;
				// Start
				this.startInternal();
				if (this.sipCore.startCore() == 0) {
					this.working = true;
				}			}
			// Register returns false here if unregister cleared the credentials or they were never
			// set.
			EngineRoot.autosign = true;
			this.register(username, password);
		} else {
			this.isNetworkAvailabl = false;
			// Resetting the state makes the next register send a fresh request even with the same
			// credentials.
			regState = RegistrationState.RegistrationNone;
		}
	}

	private SipRegistrationListener registrationListener = null;

	@Override
	public void onTimeTick(int tick) {

	}

	public void reStart(String host,int port){
		// Host and port are replaced only when both are valid, otherwise the old address is
		// reused.
		if (host != null && port > 0) {
			this.host = host;
			this.port = port;
		}
		if (this.sipCore != null) {
			// Stop SIP core
			this.sipCore.stopCore();
			SystemClock.sleep(200);
			// Destroy
			this.sipCore.destroy();
			SystemClock.sleep(MAX_DESTROY_TIME);
		}
		this.regState = RegistrationState.RegistrationNone;
		// Start
		this.startInternal();
		this.started = true;

	}

	@Override
	public boolean register(String uid, String password) {
		if (this.calling) {
			return false;
		}

		if (null == uid || null == password) {
			return false;
		}
		// If the same credentials are already registered or in progress, nothing is sent and
		// autosign is cleared.
		if (!this.isResetRegister(uid, password)) {
			EngineRoot.autosign = false;
			return true;
		}

		long gapTime = System.currentTimeMillis() - startTime;
		// If start was 300 ms ago, this sleeps 1200 ms before registering.
		if(gapTime < MAX_WAIT_TIME){
			SystemClock.sleep(MAX_WAIT_TIME - gapTime);
		}
		// Credentials are stored even when not working, so onConnectionChange can register with
		// them later.
		this.username = uid;
		this.password = password;

		if (this.working) {
			this.sipCore.register(uid, password);
		}

		return true;
	}

	@Override
	public void removeListener(SignalingListener listener) {
		this.listener = null;
	}

	@Override
	public boolean sendAnswer(String phone, String sdp) {
		if (null != this.sipCore && this.working) {
			this.sipCore.sendAnswer(sdp);
			return true;
		}
		return false;
	}

	@Override
	public boolean sendCandidate(String phone, JSONObject candidate) {
		return false;
	}

	@Override
	public boolean sendInvite(String phone, String sdp) {
		Log.i("fldyss","sendInvite==>");
		if (this.calling) {
			return false;
		}

		if (null == this.sipCore || !this.working) {
			return false;
		}

		this.sipCore.sendInvite(phone, sdp);
		return true;
	}

	@Override
	public boolean sendMediaConsult(String phone, MEDIA_OPERATE operate) {
		return false;
	}

	@Override
	public boolean sendTerminate(String phone) {
		if (null != this.sipCore && this.working) {
			this.sipCore.sendTerminate();
			return true;
		}
		return false;
	}

	public void setSipRegistrationListener(SipRegistrationListener listener){
		this.registrationListener = listener;
	}

	@Override
	public boolean start(Context context) {
		// Repeated calls are no-ops until stop clears started.
		if (this.started) {
			return true;
		}

		this.started = true;
		this.mContext = context;
		this.regState = RegistrationState.RegistrationNone;
		// Check network
		NetworkStatus status = Utils.isNetworkAvailable(mContext);
		// Without a network the core stays null, and onConnectionChange(true) builds it later.
		// onStarted is still fired.
		if (status != NetworkStatus.NotReachable) {
			this.startInternal();
		} else {
			Log.w(SIPWorker.class, "Network not reachable, SIP signaling can not connect");
		}

		if (null != this.listener) {
			this.listener.onStarted(this);
		}

		return true;
	}

	@Override
	public void stop() {
		if (!this.started) {
			return;
		}

		this.started = false;
		this.regState = RegistrationState.RegistrationNone;

		if (null != this.sipCore) {
			// Stop SIP core
			this.sipCore.stopCore();
			// Destroy
			this.sipCore.destroy();
			this.sipCore = null;
			// Stamped only when a core existed, and startInternal waits against it.
			stopTime = System.currentTimeMillis();
		}

		this.working = false;
		this.calling = false;

		if (null != this.listener) {
			this.listener.onStopped(this);
			// The listener is dropped after onStopped, so addListener must be called again before
			// a restart.
			this.listener = null;
		}
	}

	@Override
	public boolean unregister() {
		if (this.calling) {
			return false;
		}

		if (this.working) {
			this.sipCore.unregister();
		}

		// Clearing the credentials stops onConnectionChange from registering again on reconnect.
		this.username = null;
		this.password = null;

		return true;
	}
}
