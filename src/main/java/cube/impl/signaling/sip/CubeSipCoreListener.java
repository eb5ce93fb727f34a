/*
 * Callbacks the core fires with itself as the argument, so handlers can query its getters for the
 * new state.
 */
package cube.impl.signaling.sip;

public interface CubeSipCoreListener {

	public void monitorStartCallback(CubeSipCore sipCore);

	public void registrationStateCallback(CubeSipCore sipCore, String msg);

	public void sipSignalingCallback(CubeSipCore sipCore);

	public void messageReceivedCallback(CubeSipCore sipCore, String from, String msg);

}
