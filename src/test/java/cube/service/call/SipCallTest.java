/*
 * Runs SIP registration and calling against a sipp process that plays a scripted scenario. The
 * engine is configured for SIP, and the device's Wi-Fi address is faked. Each test first calls the
 * static setUp, which sets the address and the config before starting the engine, then starts
 * sipp, then registers. Private fields are read through reflection to see the signaling agent and
 * its workers' states. tearDown kills the sipp process the test started, and the a_ and b_
 * prefixes make the accepted scenario run before the refused one.
 */
package cube.service.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import cube.core.EngineRoot;
import cube.core.TestSupport;
import cube.impl.signaling.SignalingAgent;
import cube.impl.signaling.ssp.SimpleSignalingWorker;
import cube.service.CubeConfig;
import cube.service.CubeEngine;
import cube.service.CubeErrorCode;
import cube.service.RegistrationListener;
import cube.service.RegistrationState;
import cube.service.Session;

import cubeserver.CubeServer;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.shadows.ShadowWifiInfo;

/** SIP signaling against sipp, the SIP server at CubeServer.host():5060; the device's Wi-Fi address is the next one. */
@RunWith(SipCallTest.Runner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SipCallTest {

    /** JAIN-SIP's SipFactory (javax, never in the sandbox) loads the stack outside it: keep all of JAIN-SIP outside. */
    public static class Runner extends RobolectricTestRunner {
        public Runner(Class<?> test) throws InitializationError {
            super(test);
        }

        @Override
        protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
            // Packages starting with gov.nist. are loaded by the parent class loader instead of
            // Robolectric's instrumenting one.
            return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method)).doNotAcquirePackage("gov.nist.").build();
        }
    }

    static final String ME = "40001";
    static final String PW = "secret";

    /**
     * Set by sipp(...) so that tearDown can destroy the process.
     */
    Process sipp;

    @After
    public void tearDown() {
        sipp.destroy();
    }

    /** Starts sipp with a scenario from src/test/resources/sipp. */
    Process sipp(String scenario) throws Exception {
        // sipp runs in target/sipp and writes its combined stdout and stderr to scenario.out
        // there.
        File dir = new File("target/sipp");
        dir.mkdirs();
        String host = CubeServer.host();
        // Options: the scenario file, the local address and port host:5060, media on the same
        // host, one call (-m 1), a 30 s overall timeout that exits with an error, no stdin, and an
        // error trace. The user and pass keys pass ME and PW into the scenario.
        return sipp = new ProcessBuilder("sipp", "-sf", new File("target/test-classes/sipp/" + scenario).getAbsolutePath(),
                "-i", host, "-p", "5060", "-mi", host, "-m", "1", "-timeout", "30s", "-timeout_error",
                "-nostdin", "-trace_err", "-key", "user", ME, "-key", "pass", PW)
                .directory(dir).redirectErrorStream(true).redirectOutput(new File(dir, scenario + ".out")).start();
    }

    static void setUp() throws Exception {
        byte[] ip = InetAddress.getByName(CubeServer.host()).getAddress();
        ip[3]++;
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByAddress(ip));
        shadowOf((WifiManager) TestSupport.context().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        CubeConfig config = new CubeConfig();
        // SIP support is set in the config before startEngine.
        config.setSupportSip(true);
        CubeEngine.getInstance().setCubeConfig(config);
        TestSupport.startEngine();
    }

    /** A private field: the engine's signaling agent, a worker's registration state. */
    static Object field(Class<?> type, Object owner, String name) {
        try {
            // getDeclaredField searches only the class given, so the declaring class must be
            // passed, for example EngineRoot for signalingAgent. A missing field fails the test as
            // an AssertionError.
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static SignalingAgent agent() {
        return (SignalingAgent) field(EngineRoot.class, CubeEngine.getInstance(), "signalingAgent");
    }

    @Test
    public void a_incomingSipCallIsAnsweredAndEndedBySipp() throws Exception {
        setUp();
        sipp("register-call-bye.xml");
        TestSupport.register(ME, PW);
        // Registration is polled on two workers: the SSP worker's private regState, then the SIP
        // worker's isRegister.
        TestSupport.waitFor(() -> RegistrationState.RegistrationSucceed
                == field(SimpleSignalingWorker.class, agent().getSspWorker(), "regState"), 8000);
        TestSupport.waitFor(agent().getSipWorker()::isRegister, 8000);

        CallTest.Recorder recorder = new CallTest.Recorder();
        CallService calls = CubeEngine.getInstance().getCallService();
        calls.addCallListener(recorder);
        // The call comes from the sipp scenario, so the peer id reads sipp.
        recorder.await("new:Incoming:sipp");
        assertTrue(calls.answerCall());
        recorder.await("connected");
        // The scenario itself ends the call after the answer, so ended follows connected with no
        // local hang-up.
        recorder.await("ended");
        assertFalse(CubeEngine.getInstance().getSession().isCalling());

        CubeEngine.getInstance().unregister();
        // After unregister, sipp must exit within 10 seconds with code 0, meaning the scenario ran
        // to its end without error.
        assertTrue(sipp.waitFor(10, TimeUnit.SECONDS));
        assertEquals(0, sipp.exitValue());
    }

    @Test
    public void b_registrationRefusedBySippFails() throws Exception {
        setUp();
        List<CubeErrorCode> failures = new CopyOnWriteArrayList<>();
        CubeEngine.getInstance().addRegistrationListener(new RegistrationListener() {
            public void onRegistrationProgress(Session session) {
            }

            public void onRegistrationSucceed(Session session) {
            }

            public void onRegistrationFailed(Session session, CubeErrorCode code) {
                failures.add(code);
            }

            public void onRegistrationCleared(Session session) {
            }
        });
        sipp("register-refused.xml");
        // Keeps this register more than a second after any earlier one.
        TestSupport.idle(1100);
        assertTrue(CubeEngine.getInstance().register(ME, PW));
        // sipp refuses the registration, which is reported as Unauthorized and leaves the SIP
        // worker unregistered.
        TestSupport.waitFor(() -> failures.contains(CubeErrorCode.Unauthorized), 8000);
        assertFalse(agent().getSipWorker().isRegister());
        assertTrue(sipp.waitFor(10, TimeUnit.SECONDS));
        assertEquals(0, sipp.exitValue());
    }
}
