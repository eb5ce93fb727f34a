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
     * @param session Session of the call.
     */
    void onNewCall(CallDirection direction, Session session);

    /**
     * Listen call failed state.
     * @param session Session of the call.
     * @param code Error code.
     */
    void onCallFailed(Session session, CubeErrorCode code);

    /**
     * Listen call state is progress.
     * @param session Session of the call.
     */
    void onInProgress(Session session);

    /**
     * Listen call connected state.
     * @param session Session of the call.
     *
     */
    void onCallConnected(Session session);

    /**
     * Listen call ended state.
     * @param session Session of the call.
     *
     */
    void onCallEnded(Session session);

    /**
     * Listen call ringing state.
     * @param session Session of the call.
     *
     */
    void onCallRinging(Session session);

}
