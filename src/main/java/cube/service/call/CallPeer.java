/*
 * Call peer adding a display name and video flag to the inherited Cube identifier; the no-argument
 * constructor leaves identifier and name null and video off.
 */
package cube.service.call;

/**
 * The param.peer of the Call class contains information about the callee.
 */
public class CallPeer extends Peer {

    /**
     * Fixed so Java serialization does not derive the identifier from the class's shape, which
     * would change whenever fields change.
     */
    private static final long serialVersionUID = -6985272873339368851L;

    private boolean videoEnabled = false;

    private String displayName = null;

    public CallPeer() {
    }

    public CallPeer(String cubeId, boolean videoEnabled) {
        super(cubeId);
        this.videoEnabled = videoEnabled;
    }

    public String getDisplayName() {
        return this.displayName;
    }

    public boolean getVideoEnabled() {
        return this.videoEnabled;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setVideoEnabled(boolean videoEnabled) {
        this.videoEnabled = videoEnabled;
    }

}
