// Stand-in for Cell Cloud's Version: the library version the SDK logs.
package net.cellcloud;

public final class Version {

    private Version() {
    }

    /**
     * A fixed string in this stub; the library reports its own version numbers.
     */
    public static String getNumbers() {
        return "1.0.0";
    }
}
