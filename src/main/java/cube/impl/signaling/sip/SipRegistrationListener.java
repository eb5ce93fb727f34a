package cube.impl.signaling.sip;

import cube.service.CubeErrorCode;

/**
 * Registration observer which, once set on SIPWorker, takes registration events instead of the
 * signaling listener.
 */
public interface SipRegistrationListener {
    void onSipRegistrationProcess();
    void onSipRegistrationSucceed();
    void onSipRegistrationFailed(CubeErrorCode errorCode);
}
