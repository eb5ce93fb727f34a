/*
 * Service SDK version numbers plus whiteboard number WB_V; getDescription returns the literal
 * "1.5.17", not built from the fields.
 */
package cube.service;

/**
 * Version control.
 */
public final class Version {

    public static final int MAJOR = 1;

    public static final int MINOR = 5;

    public static final int REVISION = 17;

    /**
     * Whiteboard sdk version.
     */
    public static final int WB_V = 11719;

    private Version() { }

    public static String getDescription() {
        return "1.5.17";
    }

}
