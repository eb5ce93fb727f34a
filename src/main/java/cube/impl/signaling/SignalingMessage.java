/*
 * Holds one signaling message, with no setters: its type, normally one of the constants below, the
 * callee number, and an optional payload of any object type, which stays null when the
 * two-argument constructor is used.
 */
package cube.impl.signaling;

public class SignalingMessage {

    public final static String INVITE    = "invite";
    public final static String RINGING   = "ringing";
    public final static String INCALL    = "incall";
    public final static String END       = "end";
    public final static String CANDIDATE = "candidate";

    private String type;

    private String calleeNumber;

    private Object payload;

    public SignalingMessage(String type, String calleeNumber) {
        this.type = type;
        this.calleeNumber = calleeNumber;
    }

    public SignalingMessage(String type, String calleeNumber, Object payload) {
        this.type = type;
        this.calleeNumber = calleeNumber;
        this.payload = payload;
    }

    public String getCalleeNumber() {
        return calleeNumber;
    }

    public Object getPayload() {
        return payload;
    }

    public String getType() {
        return type;
    }
}
