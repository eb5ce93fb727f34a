package cube.service.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.hardware.Camera;
import android.media.AudioManager;

import cube.core.TestPeer;
import cube.core.TestSupport;
import cube.service.CubeEngine;
import cube.service.call.CallService;
import cube.service.call.CallTest;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
public class MediaControlTest {

    static final String ME = "20011";

    @Test
    public void inCallControlsReachThePeerTheProbeAndTheDevice() throws Exception {
        TestSupport.startEngine();
        TestSupport.register(ME, "pw");
        TestPeer peer = new TestPeer("20012");
        CallService calls = CubeEngine.getInstance().getCallService();
        MediaService media = CubeEngine.getInstance().getMediaService();
        CallTest.Recorder recorder = new CallTest.Recorder();
        calls.addCallListener(recorder);

        // A video call that the peer answers with audio only.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        CallTest.makeCall(calls, "20012", true);
        peer.await("invite");
        peer.send("answer", "caller", ME, "sdp", TestPeer.AUDIO_SDP);
        recorder.await("connected");

        List<String> seen = new CopyOnWriteArrayList<>();
        assertTrue(media.addMediaProbe(new MediaProbe() {
            public void onRemoteVideoFPS(MediaService service, int uid, int fps, int width, int height) {
            }

            public void onFrameRateWarning(MediaService service, int fps, int minFps, int maxFps) {
            }

            public void onFrameRateRecovering(MediaService service, int fps, int minFps, int maxFps) {
            }

            public void onVideoOpen() {
                seen.add("open");
            }

            public void onVideoClose() {
                seen.add("close");
            }
        }));
        peer.send("consult", "peer", ME, "payload", new JSONObject().put("ver", "1").put("media", "video").put("operation", "close"));
        peer.send("consult", "peer", ME, "payload", new JSONObject().put("ver", "1").put("media", "video").put("operation", "open"));
        TestSupport.waitFor(() -> seen.size() == 2, 8000);
        assertEquals(Arrays.asList("close", "open"), seen);

        media.closeVideo();
        JSONObject payload = peer.await("consult").getJSONObject("payload");
        assertEquals("video", payload.getString("media"));
        assertEquals("close", payload.getString("operation"));
        media.openVideo();
        assertEquals("open", peer.await("consult").getJSONObject("payload").getString("operation"));

        assertTrue(media.isVideoEnabled());
        media.setVideoEnabled(false);
        assertFalse(media.isVideoEnabled());
        media.setVideoEnabled(true);
        assertTrue(media.isVideoEnabled());
        media.setAudioEnabled(false);
        assertFalse(media.isAudioEnabled());
        media.setAudioEnabled(true);
        assertTrue(media.isAudioEnabled());

        AudioManager audio = (AudioManager) TestSupport.context().getSystemService(Context.AUDIO_SERVICE);
        media.openSpeaker();
        assertTrue(media.isOpenSpeaker());
        assertTrue(audio.isSpeakerphoneOn());
        media.closeSpeaker();
        assertFalse(media.isOpenSpeaker());
        assertFalse(audio.isSpeakerphoneOn());

        assertTrue(calls.terminateCall());
        recorder.await("ended");
    }
}
