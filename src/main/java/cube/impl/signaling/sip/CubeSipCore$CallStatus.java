package cube.impl.signaling.sip;

public class CubeSipCore$CallStatus {
    public static final int CALLSTATE_END = 4;
    public static final int CALLSTATE_FAILED = 5;
    public static final int CALLSTATE_INCALL = 3;
    public static final int CALLSTATE_INPROGRESS = 2;
    public static final int CALLSTATE_INVITE = 0;
    public static final int CALLSTATE_RING = 1;
}
