// Stands in for MjSip's UserAgentListener (renamed under cube.sip): the events CubeSipCoreImpl handles.
package cube.sip;

import cube.switcher.sip.address.NameAddress;

public interface UserAgentListener {

    void onUaCallAccepted(UserAgent ua, String sdp);

    void onUaCallCancelled(UserAgent ua);

    void onUaCallClosed(UserAgent ua);

    void onUaCallConfirmed(UserAgent ua);

    void onUaCallFailed(UserAgent ua, String error);

    void onUaCallProgress(UserAgent ua);

    void onUaCallRinging(UserAgent ua);

    void onUaCallTransferred(UserAgent ua);

    void onUaIncomingCall(UserAgent ua, NameAddress callee, NameAddress caller, String sdp);

    void onUaMediaSessionStarted(UserAgent ua, String type, String sdp);

    void onUaMediaSessionStopped(UserAgent ua, String type);

    void onUaRegistrationFailed(UserAgent ua, String error);

    void onUaRegistrationSucceeded(UserAgent ua, String result);
}
