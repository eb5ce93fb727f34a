package cube.service.call;

import cube.service.CubeErrorCode;
import cube.service.Session;

/**
 * Listen call event.
 */
public interface CallListener {

    /**
     * Listen new call state.
     * @param direction Call direction.
     * @param callPeer Call peer instance.
     */
    void onNewCall(CallDirection direction, Session callPeer);

    /**
     * Listen call failed state.
     * @param callPeer Call peer instance.
     * @param code Error code.
     */
    void onCallFailed(Session callPeer, CubeErrorCode code);

    /**
     * Listen call state is progress.
     * @param callPeer Call peer instance.
     */
    void onInProgress(Session callPeer);

    /**
     * Listen call connected state.
     * @param callPeer Call peer instance.
     *
     */
    void onCallConnected(Session callPeer);

    /**
     * Listen call ended state.
     * @param callPeer Call peer instance.
     *
     */
    void onCallEnded(Session callPeer);

    /**
     * Listen call ringing state.
     * @param callPeer Call peer instance.
     *
     */
    void onCallRinging(Session callPeer);

}
