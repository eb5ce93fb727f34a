// Stands in for MjSip's LogLevel (renamed under cube.switcher): only the level CubeSipCoreImpl names.
package cube.switcher.tools;

public class LogLevel {

    public static final LogLevel High = new LogLevel();
}
