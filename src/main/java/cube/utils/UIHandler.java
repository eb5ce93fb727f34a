/*
 * Posts, delays and cancels Runnables on the main looper through one lazily created Handler that
 * every static call shares. dispose drops that Handler, and the next call builds a fresh one.
 */
package cube.utils;

import android.os.Handler;
import android.os.Looper;

/**
 * 在主线程上执行任务。
 */
public final class UIHandler {

    private static Handler handler = null;

    private UIHandler() {
    }

    /**
     * Synchronized so that concurrent first calls create only one Handler.
     */
    private static synchronized Handler getHandler() {
        if (null == handler) {
            handler = new Handler(Looper.getMainLooper());
        }
        return handler;
    }

    public static void runOnUiThreadAsync(Runnable task) {
        getHandler().post(task);
    }

    public static void postDelayed(Runnable task, long delay) {
        getHandler().postDelayed(task, delay);
    }

    public static void removeCallbacks(Runnable task) {
        getHandler().removeCallbacks(task);
    }

    public static synchronized void dispose() {
        handler = null;
    }
}
