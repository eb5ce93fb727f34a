package cube.impl.signaling.sip;

public class CubeSipCore$RegistrationState {
    public static final int REGISTRATION_CLEARED = 3;
    public static final int REGISTRATION_FAILED = 4;
    public static final int REGISTRATION_NONE = 0;
    public static final int REGISTRATION_OK = 2;
    public static final int REGISTRATION_PROGRESS = 1;
}
