/*
 * Checks the engine's registration lifecycle through the RegistrationListener events it reports.
 * It covers success, a repeat register, unregister, resuming a saved user, and failures for a bad
 * account, a bad password and an unreachable server. Test methods run in name order so that the
 * test which stops the server runs last. Each test attaches a fresh Recorder, and the idle(1100)
 * calls space register attempts more than a second apart.
 */
package cube.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import cube.core.TestPeer;
import cube.core.TestSupport;
import cube.utils.CubePreferences;

import cubeserver.CubeServer;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // the failures test stops the server
public class RegistrationTest {

    /**
     * Flattens each callback into a string, with failures carrying their error code, so tests can
     * check events with contains.
     */
    static class Recorder implements RegistrationListener {
        final List<String> events = new CopyOnWriteArrayList<>();

        public void onRegistrationProgress(Session session) {
            events.add("progress");
        }

        public void onRegistrationSucceed(Session session) {
            events.add("succeed");
        }

        public void onRegistrationFailed(Session session, CubeErrorCode code) {
            events.add("failed:" + code);
        }

        public void onRegistrationCleared(Session session) {
            events.add("cleared");
        }
    }

    private Recorder listen(CubeEngine engine) {
        Recorder recorder = new Recorder();
        engine.addRegistrationListener(recorder);
        return recorder;
    }

    @Test
    public void registerAgainUnregisterAndResumeTheSavedUser() throws Exception {
        CubeEngine engine = TestSupport.startEngine();
        Recorder recorder = listen(engine);

        TestSupport.register("10001", "pw");
        TestSupport.waitFor(() -> recorder.events.contains("succeed"), 2000);
        assertEquals(RegistrationState.RegistrationSucceed, engine.getSession().getRegistrationState());

        // Cleared so that the next wait needs a fresh succeed from the repeat register, not the
        // earlier one.
        recorder.events.clear();
        TestSupport.idle(1100);
        assertTrue(engine.register("10001", "pw"));
        TestSupport.waitFor(() -> recorder.events.contains("succeed"), 2000);

        // Unregistering reports cleared, after which 10001 no longer counts as registered.
        engine.unregister();
        TestSupport.waitFor(() -> recorder.events.contains("cleared"), 3000);
        assertFalse(engine.isRegistered("10001"));

        // The user saved by an earlier run is registered again when the app comes back.
        CubePreferences.initUser("10001", "pw", "Ten");
        TestSupport.idle(1100);
        // Backgrounds the app and pauses the engine, then foregrounds and resumes it; the resume
        // registers the saved user.
        TestSupport.setForeground(false);
        engine.pause();
        TestSupport.setForeground(true);
        engine.resume();
        TestSupport.waitFor(() -> engine.isRegistered("10001"), 5000);
    }

    @Test
    public void wrongAccountsAndAnUnreachableServerFail() throws Exception {
        CubeEngine engine = TestSupport.startEngine();
        Recorder recorder = listen(engine);
        // 10002 is set up through TestPeer, in contrast to 10003, which gets InvalidAccount. The
        // engine then unregisters, so the register calls below start with no session.
        new TestPeer("10002");
        engine.unregister();

        TestSupport.idle(1100);
        // A null password is reported as InvalidAccount.
        engine.register("10003", null);
        TestSupport.waitFor(() -> recorder.events.contains("failed:" + CubeErrorCode.InvalidAccount), 2000);

        // The failed register leaves no timer behind: the next one is carried out.
        TestSupport.idle(1100);
        // The right account with the wrong password is reported as Unauthorized and leaves 10002
        // unregistered.
        engine.register("10002", "wrong");
        TestSupport.waitFor(() -> recorder.events.contains("failed:" + CubeErrorCode.Unauthorized), 5000);
        assertFalse(engine.isRegistered("10002"));

        recorder.events.clear();
        CubeServer.stop();
        TestSupport.idle(1100);
        engine.register("10002", "pw");
        // With the server stopped no reply comes back; idling the main looper for 11 seconds lets
        // the register timer fire and report RegisterTimeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertTrue(recorder.events.contains("failed:" + CubeErrorCode.RegisterTimeout));
    }
}
