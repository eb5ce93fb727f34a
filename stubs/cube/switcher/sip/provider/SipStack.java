// Stands in for MjSip's SipStack (renamed under cube.switcher): the stack-wide settings CubeSipCoreImpl sets.
package cube.switcher.sip.provider;

import cube.switcher.tools.LogLevel;

public class SipStack {

    public static LogLevel DebugLevel;
    public static String[] DefaultTransportProtocols = { "udp" };

    private static boolean initialized = false;

    public static boolean isInit() {
        return initialized;
    }

    public static void init() {
        initialized = true;
    }
}
