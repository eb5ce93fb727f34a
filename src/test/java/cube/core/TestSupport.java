package cube.core;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import cube.service.CubeEngine;

import cubeserver.CubeServer;

import java.time.Duration;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Helpers shared by the tests: the device state, the stand-in server, waiting on the main looper.
 */
public final class TestSupport {

    private TestSupport() {
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Puts this app's task on top (foreground) or another app's (background). */
    public static void setForeground(boolean foreground) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        // Only the package name of the top activity matters; any other name counts as background.
        task.topActivity = new ComponentName(foreground ? context().getPackageName() : "other.app", "Main");
        ActivityManager am = (ActivityManager) context().getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setTasks(Collections.singletonList(task));
    }

    public static void setNetwork(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is read as no connection.
        shadowOf(cm).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /** Starts the stand-in server and the engine, once per test class. */
    public static CubeEngine startEngine() throws Exception {
        setNetwork(true);
        CubeServer.start();
        CubeEngine engine = CubeEngine.getInstance();
        // The engine is a process-wide singleton, so it is started only when a previous test has
        // not.
        if (!engine.hasStarted()) {
            assertTrue(engine.startup(context()));
        }
        return engine;
    }

    /** Registers and waits for the registration to succeed. */
    public static void register(String name, String password) {
        CubeEngine engine = CubeEngine.getInstance();
        // Every register in these tests is preceded by at least 1100 ms on both clocks.
        idle(1100);
        engine.register(name, password);
        waitFor(() -> engine.isRegistered(name), 8000);
    }

    /** Runs the main looper, its clock following real time, until the condition holds (the timeout tripled for a loaded machine). */
    public static void waitFor(BooleanSupplier condition, long timeout) {
        // Milliseconds times 3,000,000 ns gives three times the timeout: 8000 ms waits up to 24 s.
        long end = System.nanoTime() + timeout * 3000000L;
        while (!condition.getAsBoolean()) {
            // The condition is checked before the deadline, so one that already holds never fails.
            assertTrue("timed out", System.nanoTime() < end);
            idle(20);
        }
    }

    /** Lets the given time pass on the main looper and in real time. */
    public static void idle(long millis) {
        try {
            // Real time passes first so sockets and server threads can answer; then the looper
            // clock moves by the same amount so delayed tasks fire in step.
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
