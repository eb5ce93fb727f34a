/*
 * Version numbers of the rtc package; getDescription returns the literal "1.0.2", not built from
 * them.
 */
package cube.rtc;

/**
 * Version control.
 */
public final class Version {

    public static final int MAJOR = 1;

    public static final int MINOR = 0;

    public static final int REVISION = 2;

    private Version() { }

    public static String getDescription() {

        return "1.0.2";
    }
}
