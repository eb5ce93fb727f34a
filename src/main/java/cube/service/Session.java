/*
 * Plain holder of one service session's state: identity, call direction, peer, conference and
 * video flags and registration stage, with each setter simply overwriting its field.
 */
package cube.service;

import cube.service.call.CallDirection;
import cube.service.call.CallPeer;

/**
 * Service session.
 */
public class Session {

    protected CallDirection callDirection;

    /**
     * Created with the session and never replaced by any method here, so getCallPeer does not
     * return null and every caller shares this one instance.
     */
    private CallPeer callPeer = new CallPeer();

    protected String conference = null;

    protected boolean isConference = false;

    protected String displayName;

    /**
     * Null, not RegistrationNone, until setRegistrationState is first called.
     */
    protected RegistrationState registrationState;

    /**
     * The Cube identifier lives in this field; getCubeId and setCubeId read and write it.
     */
    protected String name;

    /**
     * Separate from the peer's own videoEnabled flag in callPeer; setting one does not change the
     * other.
     */
    protected boolean videoEnabled;

    protected boolean calling;

    protected boolean initiated;

    public CallDirection getCallDirection() {
        return callDirection;
    }

    /**
     * Provides the peer the session is talking to.
     * @return Peer instance.
     */
    public CallPeer getCallPeer() {
        return callPeer;
    }

    public String getConference() {
        return this.conference;
    }

    public String getCubeId() {
        return name;
    }

    public String getDisplayName() {
        return this.displayName;
    }

    public RegistrationState getRegistrationState() {
        return this.registrationState;
    }

    public boolean getVideoEnabled() {
        return videoEnabled;
    }

    public boolean isCalling() {
        return calling;
    }

    public boolean isConference() {
        return isConference;
    }

    public void setCallDirection(CallDirection callDirection) {
        this.callDirection = callDirection;
    }

    /**
     * The String overload sets only the conference id and the boolean overload only isConference,
     * so the id may be non-null while isConference is false.
     */
    public void setConference(String  conferenceId) {
        this.conference = conferenceId;
    }

    public void setConference(boolean isConference) {
        this.isConference = isConference;
    }

    public void setCubeId(String cubeId) {
        this.name = cubeId;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setInitiated(boolean initiated) {
        this.initiated = initiated;
    }

    public void setRegistrationState(RegistrationState state) {
        this.registrationState = state;
    }

    public void setVideoEnabled(boolean videoEnabled) {
        this.videoEnabled = videoEnabled;
    }

    public void updateCalling(boolean calling) {
        this.calling = calling;
    }

}
