package cube.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cube.core.TestSupport;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    static class Recorder implements RegistrationListener {
        final List<String> events = new ArrayList<>();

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

    @Test
    public void registerAgainUnregisterAndFailures() throws Exception {
        CubeEngine engine = TestSupport.startEngine();
        Recorder recorder = new Recorder();
        engine.addRegistrationListener(recorder);

        TestSupport.register("10001", "pw");
        TestSupport.waitFor(() -> recorder.events.contains("succeed"), 2000);
        assertEquals(RegistrationState.RegistrationSucceed, engine.getSession().getRegistrationState());
        assertTrue(engine.isRegistered("10001"));

        recorder.events.clear();
        TestSupport.idle(1100);
        assertTrue(engine.register("10001", "pw"));
        TestSupport.waitFor(() -> recorder.events.contains("succeed"), 2000);

        recorder.events.clear();
        engine.unregister();
        TestSupport.waitFor(() -> recorder.events.contains("cleared"), 3000);
        assertFalse(engine.isRegistered("10001"));
    }
}
