/*
 * Covers in-call media controls and a frame conversion. The first test sets up a video call from
 * 20011 that peer 20012 answers with audio only, then checks consult messages in both directions.
 * Received consults fire the probe's close and open callbacks, while closeVideo and openVideo each
 * send a consult payload to the peer. It then toggles video, local video, audio and the speaker,
 * checking the speaker against the AudioManager. The second test converts a 2x2 I420 frame into an
 * image.
 */
package cube.service.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.media.AudioManager;

import cube.core.TestPeer;
import cube.core.TestSupport;
import cube.rtc.FrameUtil;
import cube.service.CubeEngine;
import cube.service.call.CallService;
import cube.service.call.CallTest;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.webrtc.VideoRenderer;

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
        // makeCall retries until the call service accepts the call, since an earlier call's task
        // may still be stopping.
        CallTest.makeCall(calls, "20012", true);
        peer.await("invite");
        peer.send("answer", "caller", ME, "sdp", TestPeer.AUDIO_SDP);
        recorder.await("connected");

        List<String> seen = new CopyOnWriteArrayList<>();
        // The probe is added after the call connects; only open and close are recorded.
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
        // Sent as close then open; the assertion below requires the probe to see them in that
        // order.
        peer.send("consult", "peer", ME, "payload", new JSONObject().put("ver", "1").put("media", "video").put("operation", "close"));
        peer.send("consult", "peer", ME, "payload", new JSONObject().put("ver", "1").put("media", "video").put("operation", "open"));
        TestSupport.waitFor(() -> seen.size() == 2, 8000);
        assertEquals(Arrays.asList("close", "open"), seen);

        media.closeVideo();
        // Each local close or open sends one consult to the peer, naming the media and the
        // operation.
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
        // Local video closed and opened with no remote video track.
        media.closeLocalVideo();
        assertTrue(media.isLocalVideoClosed());
        media.openLocalVideo();
        assertFalse(media.isLocalVideoClosed());
        media.setAudioEnabled(false);
        assertFalse(media.isAudioEnabled());
        media.setAudioEnabled(true);
        assertTrue(media.isAudioEnabled());

        AudioManager audio = (AudioManager) TestSupport.context().getSystemService(Context.AUDIO_SERVICE);
        media.openSpeaker();
        assertTrue(media.isOpenSpeaker());
        // The speaker is checked on the device's AudioManager as well as on the service's own
        // flag.
        assertTrue(audio.isSpeakerphoneOn());
        media.closeSpeaker();
        assertFalse(media.isOpenSpeaker());
        assertFalse(audio.isSpeakerphoneOn());

        assertTrue(calls.terminateCall());
        recorder.await("ended");
    }

    @Test
    public void yv12FrameBecomesAnImage() {
        // A 2x2 frame: Y 1 2 3 4, U 5, V 6.
        VideoRenderer.I420Frame frame = new VideoRenderer.I420Frame(2, 2, new int[] {2, 1, 1}, new ByteBuffer[] {
                ByteBuffer.wrap(new byte[] {1, 2, 3, 4}), ByteBuffer.wrap(new byte[] {5}), ByteBuffer.wrap(new byte[] {6})});
        // Strides are 2 for Y and 1 for U and V, matching the single chroma sample of a 2x2 frame.
        YuvImage image = FrameUtil.ConvertTo(frame, ImageFormat.YV12);
        // NV21 stores the Y plane and then interleaved V,U pairs, so U 5 and V 6 become 6, 5 after
        // the Y bytes 1 to 4.
        assertEquals(ImageFormat.NV21, image.getYuvFormat());
        assertArrayEquals(new byte[] {1, 2, 3, 4, 6, 5}, image.getYuvData());
    }
}
