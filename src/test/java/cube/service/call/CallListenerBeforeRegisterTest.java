/*
 * Checks that a call listener attached before the user registers still receives an incoming call.
 * The listener goes on the call service first, then 30011 registers, and peer 30012 sends it an
 * audio invite.
 */
package cube.service.call;

import cube.core.TestPeer;
import cube.core.TestSupport;
import cube.service.CubeEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CallListenerBeforeRegisterTest {

    @Test
    public void aListenerAddedBeforeRegisteringHearsAnIncomingCall() throws Exception {
        CubeEngine engine = TestSupport.startEngine();
        CallTest.Recorder recorder = new CallTest.Recorder();
        engine.getCallService().addCallListener(recorder);
        TestSupport.register("30011", "early");

        new TestPeer("30012").send("invite", "callee", "30011", "sdp", TestPeer.AUDIO_SDP);
        recorder.await("new:Incoming:30012");
    }
}
