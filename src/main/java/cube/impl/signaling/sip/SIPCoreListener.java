/*
 * Translates CubeSipCore callbacks into SIPWorker state changes and SignalingListener events.
 * Registration codes are mapped onto the service RegistrationState values and passed to
 * changeRegistrationState. Call status codes set or clear the worker's calling flag and forward
 * the number, direction and rewritten SDP to the worker's listener. Failures are routed through
 * fireCallFailed so that error codes are converted there.
 */
package cube.impl.signaling.sip;

import cube.service.RegistrationState;
import cube.service.call.CallDirection;
import cube.utils.Log;

public final class SIPCoreListener implements CubeSipCoreListener {

	/**
	 * True after the core reports REGISTRATION_OK, and false again after a cleared or failed
	 * registration.
	 */
	protected boolean registered = false;

	private SIPWorker sipWorker;

	public SIPCoreListener(SIPWorker worker){
		this.sipWorker = worker;
	}

	@Override
	public void monitorStartCallback(CubeSipCore sipCore) {
		this.sipWorker.fireMonitorStarted(); 
	}

	@Override
	public void registrationStateCallback(CubeSipCore sipCore, String info) {
		int state = sipCore.getRegistrationState();
		Log.i("fldy","SIPCoreListener:"+state);
		// REGISTRATION_NONE and unknown values fall through without notifying the worker.
		switch (state) {
		case CubeSipCore.RegistrationState.REGISTRATION_PROGRESS:
			this.sipWorker.changeRegistrationState(RegistrationState.RegistrationProgress, info);
			break;
		case CubeSipCore.RegistrationState.REGISTRATION_OK:
			this.registered = true;
			this.sipWorker.changeRegistrationState(RegistrationState.RegistrationSucceed, info);
			break;
		case CubeSipCore.RegistrationState.REGISTRATION_CLEARED:
			this.registered = false;
			this.sipWorker.changeRegistrationState(RegistrationState.RegistrationCleared, info);
			break;
		case CubeSipCore.RegistrationState.REGISTRATION_FAILED:
			this.registered = false;
			this.sipWorker.changeRegistrationState(RegistrationState.RegistrationFailed, info);
			break;
		}
	}

	@Override
	public void sipSignalingCallback(CubeSipCore sipCore) {

		switch (sipCore.getCallStatus()) {
			// Calling is set before the listener runs, so SIPWorker.sendInvite and register refuse
			// while this invite is handled.
			case CubeSipCore.CallStatus.CALLSTATE_INVITE: {
				this.sipWorker.calling = true;
	
				String phone = sipCore.getCalleeNumber();
				String sdp = SIPCoreListener.replaceSdp(sipCore.getSdp());
	
				// Any direction other than OUTGOING, including NONE, is reported as Incoming.
				CallDirection direction = (sipCore.getCallDirection() == CubeSipCore.CallDirection.OUTGOING)
						? CallDirection.Outgoing : CallDirection.Incoming;
				this.sipWorker.listener.onInvite(this.sipWorker, direction, phone, sdp);
			}
			break;
			case CubeSipCore.CallStatus.CALLSTATE_RING: {
				String phone = sipCore.getCalleeNumber();
				this.sipWorker.listener.onRinging(this.sipWorker, phone);
			}
			break;
			case CubeSipCore.CallStatus.CALLSTATE_INPROGRESS: {
				String phone = sipCore.getCalleeNumber();
				this.sipWorker.listener.onProgress(this.sipWorker, phone);
			}
			break;
			case CubeSipCore.CallStatus.CALLSTATE_INCALL: {
				this.sipWorker.calling = true;
	
				String phone = sipCore.getCalleeNumber();
				String sdp = SIPCoreListener.replaceSdp(sipCore.getSdp());
	
				CallDirection direction = (sipCore.getCallDirection() == CubeSipCore.CallDirection.OUTGOING)
						? CallDirection.Outgoing : CallDirection.Incoming;
				this.sipWorker.listener.onIncall(this.sipWorker, direction, phone, sdp);
			}
			break;
			// Calling is cleared only after onEnd returns, so the listener still sees the call as
			// active.
			case CubeSipCore.CallStatus.CALLSTATE_END: {
				String phone = sipCore.getCalleeNumber();
				this.sipWorker.listener.onEnd(this.sipWorker, phone);
	
				this.sipWorker.calling = false;
			}
			break;
			// Calling is cleared before fireCallFailed, which may also mark the worker not working
			// on a transport error.
			case CubeSipCore.CallStatus.CALLSTATE_FAILED: {
				this.sipWorker.calling = false;
	
				String phone = sipCore.getCalleeNumber();
				int code = sipCore.getStateCode();
				this.sipWorker.fireCallFailed(phone, code);
			}
			break;
		}
	}

	@Override
	public void messageReceivedCallback(CubeSipCore sipCore, String from, String message) {
	}

	/**
	 * Replace SDP security field.
	 */
	public static String replaceSdp(String sdp) {
		if (null == sdp) {
			return null;
		}

		int index = sdp.indexOf("UDP/TLS/RTP/SAVPF");
		if (index >= 0) {
			sdp = sdp.replace("UDP/TLS/RTP/SAVPF", "RTP/SAVPF");
		}

		return sdp;
	}
}
