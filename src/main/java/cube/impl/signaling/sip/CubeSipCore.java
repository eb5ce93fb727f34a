/*
 * Contract for a pluggable SIP stack. The caller initialises it with a listener and addresses,
 * starts it with startCore, and then issues register, invite, answer, terminate and message
 * commands. When finished, it calls stopCore and then destroy. The getters expose the direction,
 * number, status, code and SDP of the latest event, and listeners read them during callbacks.
 * SIPWorker treats a return of 0 from startCore as success.
 */
package cube.impl.signaling.sip;

public interface CubeSipCore {

	/**
	 * Get call direction.
	 */
	public int getCallDirection();

	public String getCalleeNumber();

	public int getRegistrationState();

	public int getCallStatus();

	public int getStateCode();

	public String getSdp();

	public void init(CubeSipCoreListener listener, String bindIp, int bindPort, String proxyIP, int proxyPort, String transport);

	public void destroy();

	public int refreshRegister();

	public int register(String uid, String password);

	public int unregister();

	public int sendAnswer(String sdp);

	public int sendTerminate();

	public int sendInvite(String calleeNum, String sdp);

	public int sendMessage(String text);

	public int startCore();

	public int stopCore();

	public class CallDirection {
		public static final int INCOMING = 1;
		public static final int NONE = 0;
		public static final int OUTGOING = 2;
	}

	/**
	 * Each value is handled by its own branch in SIPCoreListener.sipSignalingCallback.
	 */
	public class CallStatus {
		public static final int CALLSTATE_END = 4;
		public static final int CALLSTATE_FAILED = 5;
		public static final int CALLSTATE_INCALL = 3;
		public static final int CALLSTATE_INPROGRESS = 2;
		public static final int CALLSTATE_INVITE = 0;
		public static final int CALLSTATE_RING = 1;
	}

	/**
	 * SIPCoreListener maps every value except REGISTRATION_NONE, which it ignores.
	 */
	public class RegistrationState {
		public static final int REGISTRATION_CLEARED = 3;
		public static final int REGISTRATION_FAILED = 4;
		public static final int REGISTRATION_NONE = 0;
		public static final int REGISTRATION_OK = 2;
		public static final int REGISTRATION_PROGRESS = 1;
	}

	public class TransportType {
		public static final String TRANSPORT_TCP = "tcp";
		public static final String TRANSPORT_TLS = "tls";
		public static final String TRANSPORT_UDP = "udp";
	}
}
