/*
 * Records voice and video clips through the media service under Robolectric. A shadow
 * MediaRecorder creates its output file at prepare, so the test can check that files exist and
 * count them. One sequence runs: stop with nothing recording, then record and stop a voice clip,
 * then record and discard another. It then tries video with no camera, adds a back and a front
 * camera with 480p profiles, records on the back camera, and records again on the front camera
 * before discarding. Each discard shows up as the directory going back from two files to one.
 */
package cube.service.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Looper;
import android.view.SurfaceView;

import cube.core.TestSupport;
import cube.service.CubeEngine;
import cube.service.message.VideoClipMessage;
import cube.service.message.VoiceClipMessage;
import cube.utils.CubePreferences;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaRecorder;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ClipRecordingTest.DeviceMediaRecorder.class)
public class ClipRecordingTest {

    /** Opens the output file at prepare(), as the device's MediaRecorder does (Robolectric's writes none). */
    @Implements(MediaRecorder.class)
    public static class DeviceMediaRecorder extends ShadowMediaRecorder {
        @Implementation
        @Override
        protected void prepare() {
            super.prepare();
            try {
                new File(getOutputPath()).createNewFile();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Registers camera info with the given facing, plus a 480p MPEG-4, H.264 and AAC profile for
     * the same id: 2 Mbit/s, 30 fps, 640x480, 96 kbit/s audio at 44100 Hz on one channel.
     */
    static void addCamera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        ShadowCamera.addCameraInfo(id, info);
        ShadowCamcorderProfile.addProfile(id, CamcorderProfile.QUALITY_480P, ShadowCamcorderProfile.createProfile(0,
                CamcorderProfile.QUALITY_480P, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264,
                2000000, 30, 640, 480, MediaRecorder.AudioEncoder.AAC, 96000, 44100, 1));
    }

    @Test
    public void voiceAndVideoClips() throws Exception {
        TestSupport.startEngine();
        MediaService media = CubeEngine.getInstance().getMediaService();

        File voiceDir = new File(CubePreferences.getVoiceResourcePath());
        // With nothing recording, stop returns null rather than a message.
        assertNull(media.stopVoiceClipRecording());
        List<Integer> volumes = new ArrayList<>();
        assertTrue(media.startVoiceClipRecording(value -> {
            // Asserts that volume callbacks run on the main looper.
            assertSame(Looper.getMainLooper(), Looper.myLooper());
            volumes.add(value);
        }));
        // A second start while a clip is recording is refused.
        assertFalse(media.startVoiceClipRecording(null));
        TestSupport.idle(1100);
        VoiceClipMessage voice = media.stopVoiceClipRecording();
        assertEquals(voiceDir, voice.getFile().getParentFile());
        assertTrue(voice.getFile().exists());
        // 1100 ms of idle time gives a duration of 1 and 2000 ms below gives 2, so durations are
        // in whole seconds.
        assertEquals(1, voice.getDuration());
        assertFalse(volumes.isEmpty());

        assertTrue(media.startVoiceClipRecording(null));
        // The new recording's file sits beside the kept clip, so discarding it must take the count
        // back to one.
        assertEquals(2, voiceDir.listFiles().length);
        media.discardVoiceClipRecording();
        assertEquals(1, voiceDir.listFiles().length);
        assertNull(media.stopVoiceClipRecording());

        File videoDir = new File(CubePreferences.getVideoResourcePath());
        SurfaceView view = new SurfaceView(TestSupport.context());
        // With no camera registered yet, both display and start fail.
        assertFalse(media.displayVideoClipRecording(view, Camera.CameraInfo.CAMERA_FACING_BACK));
        assertFalse(media.startVideoClipRecording(null));
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);

        assertTrue(media.displayVideoClipRecording(view, Camera.CameraInfo.CAMERA_FACING_BACK));
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertTrue(media.startVideoClipRecording(null));
        // Switching camera while a clip is recording is refused.
        assertFalse(media.switchVideoClipCamera(Camera.CameraInfo.CAMERA_FACING_FRONT));
        TestSupport.idle(2000);
        VideoClipMessage video = media.stopVideoClipRecording();
        assertEquals(videoDir, video.getFile().getParentFile());
        assertTrue(video.getFile().exists());
        assertEquals(2, video.getDuration());

        // Between recordings the switch succeeds and opens camera id 1, the front one.
        assertTrue(media.switchVideoClipCamera(Camera.CameraInfo.CAMERA_FACING_FRONT));
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(media.startVideoClipRecording(null));
        assertEquals(2, videoDir.listFiles().length);
        media.discardVideoClipRecording();
        assertEquals(1, videoDir.listFiles().length);
        assertNull(media.stopVideoClipRecording());
    }
}
