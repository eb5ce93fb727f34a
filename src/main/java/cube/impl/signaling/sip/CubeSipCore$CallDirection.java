package cube.impl.signaling.sip;

public class CubeSipCore$CallDirection {
    public static final int INCOMING = 1;
    public static final int NONE = 0;
    public static final int OUTGOING = 2;
}
