/*
 * Robolectric tests of the conference service, run as user 20001 against CubeServer. Every
 * listener callback is appended to two parallel lists, kinds and conferences. next() notes the
 * list size, sends a request that must return true, waits for a new entry and checks its kind.
 * Each request is therefore paired with the first report that follows it. The first test walks
 * through apply, member flags, floor change, kick and close. The second covers leaving by hanging
 * up a call, and requests that are accepted but produce no report.
 */
package cube.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cube.core.TestSupport;
import cube.service.call.CallService;
import cube.service.call.CallTest;
import cube.service.conference.Conference;
import cube.service.conference.ConferenceListener;
import cube.service.conference.ConferenceService;

import cubeserver.CubeServer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConferenceTest {

    /**
     * Parallel to conferences: index n in both lists describes the same report, and a closed
     * report stores null.
     */
    private final List<String> kinds = new ArrayList<>();

    private final List<Conference> conferences = new ArrayList<>();

    private ConferenceService start() throws Exception {
        TestSupport.startEngine();
        TestSupport.register("20001", "pw");
        ConferenceService service = CubeEngine.getInstance().getConferenceService();
        service.addConferenceListener(new ConferenceListener() {
            public void onConferenceApplied(Conference conf) {
                record("applied", conf);
            }

            public void onConferenceClosed() {
                record("closed", null);
            }

            public void onConferenceUpdated(Conference conf) {
                record("updated", conf);
            }
        });
        return service;
    }

    private void record(String kind, Conference conf) {
        kinds.add(kind);
        conferences.add(conf);
    }

    /** Sends the request and returns the conference of the next report, which must be of the kind. */
    private Conference next(BooleanSupplier request, String kind) {
        // Snapshot taken before sending, so only entries from index n onward are examined.
        int n = kinds.size();
        assertTrue(request.getAsBoolean());
        // waitFor triples the 3000 ms, so the wait lasts up to 9 s of real time.
        TestSupport.waitFor(() -> kinds.size() > n, 3000);
        assertEquals(kind, kinds.get(n));
        return conferences.get(n);
    }

    private static Conference.Member.Flag flag(Conference conf, String caller) {
        return conf.getMember(caller).getFlag();
    }

    @Test
    public void applyChangeMembersAndClose() throws Exception {
        ConferenceService service = start();
        // Applying with 20002 and 20003 gives three members, the caller included, who is moderator
        // and holds the floor; the 3600000 ms expiry is echoed back.
        Conference conf = next(() -> service.applyConference("20002,20003", 3600000L), "applied");
        String number = conf.getConferenceNumber();
        // The conference number is a four-character string.
        assertEquals(4, number.length());
        assertEquals(3, conf.numMembers());
        assertEquals(3600000L, conf.getExpired());
        assertTrue(flag(conf, "20001").isModerator && flag(conf, "20001").hasFloor);

        next(() -> service.setMemberMute(number, "20002", true), "updated");
        next(() -> service.setMemberDeaf(number, "20002", true), "updated");
        // Three separate updates clear speaking, hearing and video for 20002, and all three are
        // checked on the last one.
        Conference.Member.Flag flag = flag(next(() -> service.setMemberVideo(number, "20002", false), "updated"), "20002");
        assertFalse(flag.canSpeak || flag.canHear || flag.hasVideo);

        // Passing the floor moves hasFloor from 20001 to 20002 and makes 20002 the presenter.
        conf = next(() -> service.changeFloor(number, "20002"), "updated");
        assertTrue(flag(conf, "20002").hasFloor);
        assertFalse(flag(conf, "20001").hasFloor);
        assertEquals("20002", conf.getPresenter());

        conf = next(() -> service.kick(number, "20003"), "updated");
        assertNull(conf.getMember("20003"));
        assertEquals(2, conf.numMembers());

        // The closed report carries no conference.
        assertNull(next(() -> service.closeConference(number), "closed"));
        // The capture URL is built from the host, the conference number and the caller, and is
        // still returned after the conference is closed.
        assertEquals("http://" + CubeServer.host() + "/conference/capture?conference=" + number + "&caller=20002",
                service.getCapturedCameraImages(number, "20002", false));
    }

    @Test
    public void aMemberCallsInAndHangsUpToLeaveAndRefusalsReportNothing() throws Exception {
        ConferenceService service = start();
        String number = next(() -> service.applyConference("20002", 0), "applied").getConferenceNumber();
        CallService calls = CubeEngine.getInstance().getCallService();
        CallTest.Recorder recorder = new CallTest.Recorder();
        calls.addCallListener(recorder);
        // Dialing the conference number joins it as a call.
        CallTest.makeCall(calls, number, false);
        recorder.await("connected");

        // A kick of a caller not in the conference is refused: the update of the hang-up's quit is the next report.
        assertTrue(service.kick(number, "20009"));
        // The hang-up's quit update removes 20001 and keeps 20002, and the refused kick sent just
        // before must not have produced a report of its own.
        Conference conf = next(calls::terminateCall, "updated");
        assertTrue(recorder.events.contains("ended"));
        assertNull(conf.getMember("20001"));
        assertNotNull(conf.getMember("20002"));

        // Once out, calling the conference fails.
        CallTest.makeCall(calls, number, false);
        // The recorder logs the failure as failed: plus CubeErrorCode.InvalidAccount.
        recorder.await("failed:" + CubeErrorCode.InvalidAccount);

        // A closed conference is unknown: changing it is refused.
        next(() -> service.closeConference(number), "closed");
        // The request still returns true although the server refuses it; the next() below fails if
        // a report from it arrives first.
        assertTrue(service.setMemberMute(number, "20002", true));
        // A null member list is accepted and still yields an applied report.
        next(() -> service.applyConference(null, 0), "applied");
    }
}
