/*
 * Exercises the call service between user 20001 and a scripted TestPeer 20002 through the server's
 * signaling messages. It covers an outgoing video call, an incoming audio call and four failure
 * paths. Registration and the peer are set up once and kept in the static peer field across tests.
 * Each test adds its own Recorder in setUp and removes it in tearDown, so one test's events stay
 * out of another test's list. Recorder and makeCall are public statics that other call and media
 * tests reuse.
 */
package cube.service.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.hardware.Camera;
import android.view.View;

import cube.core.TestPeer;
import cube.core.TestSupport;
import cube.service.CubeEngine;
import cube.service.CubeErrorCode;
import cube.service.Session;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class CallTest {

    static final String ME = "20001";
    static final String PEER = "20002";

    static TestPeer peer;

    /** CallListener events as "name" or "name:detail", in order. */
    public static class Recorder implements CallListener {
        public final List<String> events = new CopyOnWriteArrayList<>();

        public void onNewCall(CallDirection direction, Session session) {
            // The peer id is read from the session, so the string records who the call is with,
            // for example new:Incoming:20002.
            events.add("new:" + direction + ":" + session.getCallPeer().getCubeId());
        }

        public void onCallFailed(Session session, CubeErrorCode code) {
            events.add("failed:" + code);
        }

        public void onInProgress(Session session) {
            events.add("progress");
        }

        public void onCallConnected(Session session) {
            events.add("connected");
        }

        public void onCallEnded(Session session) {
            events.add("ended");
        }

        public void onCallRinging(Session session) {
            events.add("ringing");
        }

        /**
         * Waits up to 8000 ms for an exact event string anywhere in the list, whatever its
         * position.
         */
        public void await(String event) {
            TestSupport.waitFor(() -> events.contains(event), 8000);
        }
    }

    /** Calls once the RTC worker has stopped the last call's task (makeCall is refused until then). */
    public static void makeCall(CallService calls, String callee, boolean video) {
        // waitFor retries makeCall until it returns true, so a refusal while the previous call's
        // task is still stopping is retried for up to 5000 ms.
        TestSupport.waitFor(() -> calls.makeCall(callee, video), 5000);
    }

    final Recorder recorder = new Recorder();

    CallService calls;

    @Before
    public void setUp() throws Exception {
        TestSupport.startEngine();
        // Only the first test registers and creates the peer; later tests reuse both.
        if (null == peer) {
            TestSupport.register(ME, "pw");
            peer = new TestPeer(PEER);
        }
        calls = CubeEngine.getInstance().getCallService();
        calls.addCallListener(recorder);
    }

    @After
    public void tearDown() {
        calls.removeCallListener(recorder);
    }

    @Test
    public void outgoingVideoCallConnectsShowsViewsAndEnds() throws Exception {
        // The video call needs a camera to exist.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        makeCall(calls, PEER, true);
        JSONObject invite = peer.await("invite");
        assertEquals(ME, invite.getString("caller"));
        // An m=video line in the invite's SDP shows the video request reached the offer.
        assertTrue(invite.getString("sdp").contains("m=video"));
        recorder.await("ringing");

        // Answering with the video SDP lets both the local and the remote view come up.
        peer.send("answer", "caller", ME, "sdp", TestPeer.VIDEO_SDP);
        recorder.await("connected");
        assertTrue(calls.getLocalView() instanceof View);
        assertTrue(calls.getRemoteView() instanceof View);

        assertTrue(calls.terminateCall());
        assertEquals(ME, peer.await("bye").getString("call"));
        recorder.await("ended");
        assertFalse(CubeEngine.getInstance().getSession().isCalling());
        // The call's end released its timers.
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        // The exact list also shows that no failure event arrived during the 60 idle seconds after
        // the end.
        assertEquals(Arrays.asList("new:Outgoing:" + PEER, "ringing", "connected", "ended"), recorder.events);
    }

    @Test
    public void incomingAudioCallIsAnsweredAndEndedByThePeer() throws Exception {
        // Audio-only offer, so the session keeps video disabled and the answer below carries only
        // an audio section.
        peer.send("invite", "callee", ME, "sdp", TestPeer.AUDIO_SDP);
        // A candidate before the answer waits in the RTC worker's queue with the offer.
        peer.send("candidate", "peer", ME, "candidate",
                new JSONObject().put("sdpMid", "audio").put("sdpMLineIndex", 0).put("sdp", "candidate:1 1 udp 1 127.0.0.1 9 typ host"));
        recorder.await("new:Incoming:" + PEER);
        assertFalse(CubeEngine.getInstance().getSession().getVideoEnabled());

        assertTrue(calls.answerCall());
        JSONObject answer = peer.await("answer");
        assertTrue(answer.getString("sdp").contains("m=audio"));
        assertFalse(answer.getString("sdp").contains("m=video"));
        recorder.await("connected");

        peer.send("bye", "call", ME);
        recorder.await("ended");
        assertFalse(CubeEngine.getInstance().getSession().isCalling());
    }

    @Test
    public void busyAbsentUnansweredAndBrokenCallsFail() throws Exception {
        // A second invite during a call is refused; the call goes on.
        peer.send("invite", "callee", ME, "sdp", TestPeer.AUDIO_SDP);
        // While this incoming call is pending, a third account's invite fails with
        // DuplicationException.
        recorder.await("new:Incoming:" + PEER);
        new TestPeer("20003").send("invite", "callee", ME, "sdp", TestPeer.AUDIO_SDP);
        recorder.await("failed:" + CubeErrorCode.DuplicationException);
        // The session still points at 20002, so the refused invite did not replace the current
        // call.
        assertEquals(PEER, CubeEngine.getInstance().getSession().getCallPeer().getCubeId());
        assertTrue(calls.terminateCall());
        // Ending the unanswered incoming call sends cancel to the peer rather than bye.
        peer.await("cancel");
        recorder.await("ended");

        // The server's 404 for a peer that is not logged in.
        recorder.events.clear();
        // No peer is logged in as 20009, so the server's 404 comes back as InvalidAccount,
        // followed by ended.
        makeCall(calls, "20009", false);
        recorder.await("failed:" + CubeErrorCode.InvalidAccount);
        recorder.await("ended");

        // The call timer ends an unanswered call.
        recorder.events.clear();
        makeCall(calls, PEER, false);
        peer.await("invite");
        recorder.await("ringing");
        // Skipping 60 seconds on the main looper fires the call timer while the call rings, which
        // sends cancel and reports CallTimeout.
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        assertEquals(ME, peer.await("cancel").getString("call"));
        recorder.await("failed:" + CubeErrorCode.CallTimeout);
        recorder.await("ended");

        // An answer the RTC worker cannot apply fails the call and ends it.
        recorder.events.clear();
        makeCall(calls, PEER, false);
        peer.await("invite");
        // An answer with no sdp field cannot be applied, so the call fails with
        // SetSessionDescriptionFailed and a bye goes to the peer.
        peer.send("answer", "caller", ME);
        recorder.await("failed:" + CubeErrorCode.SetSessionDescriptionFailed);
        peer.await("bye");
        recorder.await("ended");
        assertFalse(CubeEngine.getInstance().getSession().isCalling());
    }
}
