// Stand-in for WebRTC's EglBase: holds no EGL; its Context is only handed on to renderers and the factory.
package org.webrtc;

public class EglBase {
    private final Context context = new Context();

    private EglBase() {
    }

    public static EglBase create() {
        return new EglBase();
    }

    public Context getEglBaseContext() {
        return this.context;
    }

    public static class Context {
        private Context() {
        }
    }
}
