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
}
