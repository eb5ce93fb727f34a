/*
 * Controls call media and records short voice and video clips. Video and audio switches, camera
 * switching, probes and the deprecated local video and voice toggles are passed to the RTC worker.
 * The speakerphone is set through the system AudioManager. The constructor registers the service
 * as a signaling listener, so peer media-consult messages reach every local probe on the UI
 * thread. Clip state lives in fields guarded by the instance lock. A video clip needs
 * displayVideoClipRecording to open a camera and attach a preview, then startVideoClipRecording,
 * then stop or discard. A voice clip goes from start to stop or discard, and its volume is
 * reported every 200 ms.
 */
package cube.impl.media;

import android.content.Context;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.SystemClock;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import cube.impl.call.RTCWorker;
import cube.impl.signaling.SignalingAgent;
import cube.impl.signaling.SignalingListenerAdapter;
import cube.impl.signaling.SignalingWorker;
import cube.service.CubeEngine;
import cube.service.media.MediaProbe;
import cube.service.media.MediaService;
import cube.service.media.VideoRecordListener;
import cube.service.media.VoiceRecordListener;
import cube.service.message.VideoClipMessage;
import cube.service.message.VoiceClipMessage;
import cube.utils.CubePreferences;
import cube.utils.Log;
import cube.utils.UIHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 媒体服务实现。
 */
public class MediaServiceImpl extends SignalingListenerAdapter implements MediaService {

    /**
     * 媒体协商操作。
     */
    public enum MEDIA_OPERATE {
        /**
         * Each constant carries the media type and operation strings sent in a consult.
         * onMediaConsult treats any value other than OPEN_VIDEO as a close.
         */
        OPEN_VIDEO("video", "open"),
        CLOSE_VIDEO("video", "close");

        public final String media_type;

        public final String media_operate;

        /**
         * media_ver is 1 for every constant, because it is set in the field declaration and not in
         * the constructor.
         */
        public final int media_ver = 1;

        MEDIA_OPERATE(String type, String operate) {
            this.media_type = type;
            this.media_operate = operate;
        }
    }

    private final Context context;

    private final RTCWorker rtcWorker;

    private final SignalingAgent signalingAgent;

    /**
     * Local list of probes given to addMediaProbe, used here to notify them of peer media
     * consults. The RTC worker keeps its own registration of the same probes.
     */
    private final List<MediaProbe> probes = new ArrayList<>();

    /**
     * 音量采样间隔（毫秒）。
     */
    private static final long VOLUME_INTERVAL = 200;

    /**
     * Non-null exactly while a voice clip is recording. startVoiceClipRecording refuses to start
     * while it is set, and endVoiceRecording clears it together with voiceFile and voiceListener.
     */
    private MediaRecorder voiceRecorder = null;

    private File voiceFile = null;

    private long voiceStartTime = 0;

    private VoiceRecordListener voiceListener = null;

    /**
     * Reads the recorder's peak amplitude and reposts itself every VOLUME_INTERVAL ms. It takes
     * the instance lock, so a run that waits on the lock while recording ends finds voiceRecorder
     * null and returns without reposting.
     */
    private final Runnable volumeTask = new Runnable() {
        @Override
        public void run() {
            synchronized (MediaServiceImpl.this) {
                if (null == voiceRecorder) {
                    return;
                }
                if (null != voiceListener) {
                    voiceListener.onVolumeChange(voiceRecorder.getMaxAmplitude());
                }
                UIHandler.postDelayed(this, VOLUME_INTERVAL);
            }
        }
    };

    /**
     * Camera opened by displayVideoClipRecording for preview and recording. clipCameraId is its
     * index and is used to look up camcorder profiles.
     */
    private Camera clipCamera = null;

    private int clipCameraId = -1;

    /**
     * Rotation in degrees (0, 90, 180 or 270) that upright video needs, derived from the camera
     * mount angle and the display rotation. It becomes the recorder's orientation hint and decides
     * whether the reported width and height are swapped.
     */
    private int clipOrientation = 0;

    private SurfaceView clipView = null;

    private MediaRecorder videoRecorder = null;

    private File videoFile = null;

    private long videoStartTime = 0;

    /**
     * Frame size attached to the clip message. startVideoClipRecording fills it in, already
     * swapped for 90 or 270 degree orientations.
     */
    private int videoWidth = 0;

    private int videoHeight = 0;

    /**
     * Ties the camera to the preview surface's lifecycle. Preview starts when the surface is
     * created. When the surface is destroyed, any clip in progress is discarded and the camera is
     * released, so a recording never outlives its surface.
     */
    private final SurfaceHolder.Callback clipSurfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            startClipPreview(holder);
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            discardVideoClipRecording();
            releaseClipCamera();
        }
    };

    public MediaServiceImpl(Context context, RTCWorker rtcWorker, SignalingAgent signalingAgent) {
        this.context = context;
        this.rtcWorker = rtcWorker;
        this.signalingAgent = signalingAgent;
        // Registering in the constructor means peer media-consult messages reach onMediaConsult
        // from the moment the service exists.
        this.signalingAgent.addListener(this);
    }

    @Override
    public void onMediaConsult(SignalingWorker worker, String peerId, final MEDIA_OPERATE operate) {
        UIHandler.runOnUiThreadAsync(new Runnable() {
            @Override
            public void run() {
                // Iterates over a snapshot, so a probe that adds or removes probes inside its
                // callback cannot break the loop. The whole loop runs on the UI thread.
                for (MediaProbe probe : new ArrayList<>(probes)) {
                    if (operate == MEDIA_OPERATE.OPEN_VIDEO) {
                        probe.onVideoOpen();
                    } else {
                        probe.onVideoClose();
                    }
                }
            }
        });
    }

    @Override
    public void setVideoEnabled(boolean enabled) {
        this.rtcWorker.setVideoEnabled(enabled);
    }

    @Override
    public boolean isVideoEnabled() {
        return this.rtcWorker.isVideoEnabled();
    }

    @Override
    public void setAudioEnabled(boolean enabled) {
        this.rtcWorker.setAudioEnabled(enabled);
    }

    @Override
    public boolean isAudioEnabled() {
        return this.rtcWorker.isAudioEnabled();
    }

    @Override
    public boolean addMediaProbe(MediaProbe probe) {
        if (null == probe) {
            return false;
        }
        // Duplicates are kept out of the local list, but the probe is still handed to the RTC
        // worker, and the worker's answer is the return value.
        if (!this.probes.contains(probe)) {
            this.probes.add(probe);
        }
        return this.rtcWorker.addMediaProbe(probe);
    }

    @Override
    public boolean removeMediaProbe(MediaProbe probe) {
        this.probes.remove(probe);
        return this.rtcWorker.removeMediaProbe(probe);
    }

    @Override
    public void switchCamera() {
        this.rtcWorker.switchCamera();
    }

    @Override
    public void openSpeaker() {
        getAudioManager().setSpeakerphoneOn(true);
    }

    @Override
    public void closeSpeaker() {
        getAudioManager().setSpeakerphoneOn(false);
    }

    @Override
    public boolean isOpenSpeaker() {
        return getAudioManager().isSpeakerphoneOn();
    }

    private AudioManager getAudioManager() {
        return (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
    }

    @Override
    @Deprecated
    public void setLocalVideoViewPosition(int x, int y, int width, int height) {
        this.rtcWorker.setLocalVideoViewPosition(x, y, width, height);
    }

    @Override
    public synchronized boolean displayVideoClipRecording(SurfaceView surfaceView, int facingId) {
        // The recorder holds the current camera while it records, so showing a view or switching
        // cameras is refused until that recording ends.
        if (null != this.videoRecorder) {
            Log.w(this, "Video clip recording in progress");
            return false;
        }
        int cameraId = -1;
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Picks the first camera whose facing equals facingId. The loop breaks right after
        // getCameraInfo, so info still describes the chosen camera for the orientation step below.
        for (int i = 0; i < Camera.getNumberOfCameras(); ++i) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facingId) {
                cameraId = i;
                break;
            }
        }
        if (cameraId < 0) {
            Log.w(this, "No camera facing " + facingId);
            return false;
        }

        // The previous camera is released before the new one is opened. If the open fails, no
        // camera is left and startVideoClipRecording refuses to start.
        releaseClipCamera();
        try {
            this.clipCamera = Camera.open(cameraId);
        } catch (RuntimeException e) {
            Log.e(this, "Failed to open camera " + cameraId + ": " + e.getMessage());
            return false;
        }
        this.clipCameraId = cameraId;

        // getRotation returns 0 to 3 quarter turns, so degrees is 0, 90, 180 or 270.
        int degrees = ((WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation() * 90;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Front camera example: a 270 degree sensor with the display at 0 gives
            // clipOrientation (270+0)%360 = 270, and the preview is set to (360-270)%360 = 90.
            this.clipOrientation = (info.orientation + degrees) % 360;
            this.clipCamera.setDisplayOrientation((360 - this.clipOrientation) % 360);
        } else {
            // Back camera: adding 360 before the modulo keeps the result non-negative. A 90 degree
            // sensor with the display at 270 gives (90-270+360)%360 = 180, used for both preview
            // and recording.
            this.clipOrientation = (info.orientation - degrees + 360) % 360;
            this.clipCamera.setDisplayOrientation(this.clipOrientation);
        }

        // A previously used view is detached, so its surface events no longer start preview on or
        // release this camera.
        if (null != this.clipView && this.clipView != surfaceView) {
            this.clipView.getHolder().removeCallback(this.clipSurfaceCallback);
        }
        this.clipView = surfaceView;
        SurfaceHolder holder = surfaceView.getHolder();
        holder.addCallback(this.clipSurfaceCallback);
        // surfaceCreated does not fire again for a surface that already exists, so preview is
        // started here in that case. Otherwise the callback starts it once the surface appears.
        if (null != holder.getSurface() && holder.getSurface().isValid()) {
            startClipPreview(holder);
        }
        return true;
    }

    @Override
    public synchronized boolean switchVideoClipCamera(int facingId) {
        if (null == this.clipView) {
            Log.w(this, "No video clip display");
            return false;
        }
        // Reuses the current view, so preview continues on the same surface with the other camera.
        // It fails in the same cases as displayVideoClipRecording, including while a video is
        // recording.
        return displayVideoClipRecording(this.clipView, facingId);
    }

    private synchronized void startClipPreview(SurfaceHolder holder) {
        if (null == this.clipCamera) {
            return;
        }
        // Preview errors are only logged. The camera stays open, so startVideoClipRecording can
        // still be tried.
        try {
            this.clipCamera.setPreviewDisplay(holder);
            this.clipCamera.startPreview();
        } catch (Exception e) {
            Log.e(this, "Failed to start preview: " + e.getMessage());
        }
    }

    private synchronized void releaseClipCamera() {
        if (null != this.clipCamera) {
            this.clipCamera.stopPreview();
            this.clipCamera.release();
            this.clipCamera = null;
        }
    }

    @Override
    public synchronized boolean startVoiceClipRecording(VoiceRecordListener listener) {
        if (null != this.voiceRecorder) {
            Log.w(this, "Voice clip recording in progress");
            return false;
        }
        // Names the file after the current time in milliseconds, inside the voice directory that
        // CubePreferences.setResourcePath creates.
        File file = new File(CubePreferences.getVoiceResourcePath(), System.currentTimeMillis() + ".m4a");
        MediaRecorder recorder = new MediaRecorder();
        // MediaRecorder needs this order: source, output format, encoder, output file, prepare,
        // start. A failure at any step releases the recorder and deletes the partial file, so no
        // recording state is kept.
        try {
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setOutputFile(file.getAbsolutePath());
            recorder.prepare();
            recorder.start();
        } catch (Exception e) {
            Log.e(this, "Failed to start voice clip recording: " + e.getMessage());
            recorder.release();
            file.delete();
            return false;
        }
        this.voiceRecorder = recorder;
        this.voiceFile = file;
        this.voiceListener = listener;
        this.voiceStartTime = SystemClock.elapsedRealtime();
        // The first volume report comes 200 ms after recording starts.
        UIHandler.postDelayed(this.volumeTask, VOLUME_INTERVAL);
        return true;
    }

    @Override
    public synchronized VoiceClipMessage stopVoiceClipRecording() {
        // The duration is measured before stopping and rounded to the nearest second: 2,499 ms
        // gives (2499+500)/1000 = 2, and 2,500 ms gives 3. The result is null when nothing was
        // recording or the stop failed.
        int duration = (int) ((SystemClock.elapsedRealtime() - this.voiceStartTime + 500) / 1000);
        File file = endVoiceRecording();
        return (null != file) ? new VoiceClipMessage(file, duration) : null;
    }

    @Override
    public synchronized void discardVoiceClipRecording() {
        File file = endVoiceRecording();
        if (null != file) {
            file.delete();
        }
    }

    /**
     * 结束语音录制，返回录制成功的文件。
     */
    private File endVoiceRecording() {
        // Both public callers hold the instance lock when they get here.
        if (null == this.voiceRecorder) {
            Log.w(this, "No voice clip recording");
            return null;
        }
        // The volume task is removed before the recorder is released, so it does not read the
        // amplitude of a released recorder.
        UIHandler.removeCallbacks(this.volumeTask);
        boolean stopped = stopRecorder(this.voiceRecorder);
        File file = this.voiceFile;
        this.voiceRecorder = null;
        this.voiceFile = null;
        this.voiceListener = null;
        // The fields are already cleared, so a new recording can start even when this stop failed
        // and its file is deleted.
        if (!stopped) {
            file.delete();
            return null;
        }
        return file;
    }

    @Override
    public synchronized boolean startVideoClipRecording(VideoRecordListener listener) {
        // Needs the camera opened by displayVideoClipRecording, and only one video recording may
        // run at a time.
        if (null == this.clipCamera || null != this.videoRecorder) {
            Log.w(this, "No video clip display or recording in progress");
            return false;
        }
        // Uses the 480p camcorder profile when the camera has one, otherwise the lowest quality
        // profile.
        int quality = CamcorderProfile.hasProfile(this.clipCameraId, CamcorderProfile.QUALITY_480P)
                ? CamcorderProfile.QUALITY_480P : CamcorderProfile.QUALITY_LOW;
        CamcorderProfile profile = CamcorderProfile.get(this.clipCameraId, quality);
        File file = new File(CubePreferences.getVideoResourcePath(), System.currentTimeMillis() + ".mp4");
        MediaRecorder recorder = new MediaRecorder();
        try {
            // The camera must be unlocked for MediaRecorder to use it. On failure it is locked
            // again so this process keeps control of it for preview.
            this.clipCamera.unlock();
            recorder.setCamera(this.clipCamera);
            recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            recorder.setProfile(profile);
            recorder.setOutputFile(file.getAbsolutePath());
            recorder.setPreviewDisplay(this.clipView.getHolder().getSurface());
            recorder.setOrientationHint(this.clipOrientation);
            recorder.prepare();
            recorder.start();
        } catch (Exception e) {
            Log.e(this, "Failed to start video clip recording: " + e.getMessage());
            recorder.release();
            this.clipCamera.lock();
            file.delete();
            return false;
        }
        // At 90 or 270 degrees the picture is turned, so the reported size swaps: a 720x480
        // profile recorded at 90 degrees is reported as 480x720.
        boolean rotated = this.clipOrientation % 180 != 0;
        this.videoWidth = rotated ? profile.videoFrameHeight : profile.videoFrameWidth;
        this.videoHeight = rotated ? profile.videoFrameWidth : profile.videoFrameHeight;
        this.videoRecorder = recorder;
        this.videoFile = file;
        this.videoStartTime = SystemClock.elapsedRealtime();
        return true;
    }

    @Override
    public synchronized VideoClipMessage stopVideoClipRecording() {
        // Same nearest-second rounding as voice clips. The resolution can be read after
        // endVideoRecording because that method leaves videoWidth and videoHeight alone.
        int duration = (int) ((SystemClock.elapsedRealtime() - this.videoStartTime + 500) / 1000);
        File file = endVideoRecording();
        if (null == file) {
            return null;
        }
        VideoClipMessage message = new VideoClipMessage(file, duration);
        message.setResolution(this.videoWidth, this.videoHeight);
        return message;
    }

    @Override
    public synchronized void discardVideoClipRecording() {
        // Also runs when the preview surface is destroyed. With nothing recording it only logs a
        // warning.
        File file = endVideoRecording();
        if (null != file) {
            file.delete();
        }
    }

    /**
     * 结束视频录制，返回录制成功的文件。
     */
    private File endVideoRecording() {
        if (null == this.videoRecorder) {
            Log.w(this, "No video clip recording");
            return null;
        }
        boolean stopped = stopRecorder(this.videoRecorder);
        File file = this.videoFile;
        this.videoRecorder = null;
        this.videoFile = null;
        // Locks the camera back to this process after the recorder is released, so preview keeps
        // using it and the next recording can unlock it again.
        this.clipCamera.lock();
        if (!stopped) {
            file.delete();
            return null;
        }
        return file;
    }

    /**
     * The recorder is released in every case. MediaRecorder.stop throws a RuntimeException when no
     * valid data was captured, for example when stop follows start very quickly, and that case
     * returns false.
     */
    private boolean stopRecorder(MediaRecorder recorder) {
        try {
            recorder.stop();
            return true;
        } catch (RuntimeException e) {
            Log.e(this, "Failed to stop recording: " + e.getMessage());
            return false;
        } finally {
            recorder.release();
        }
    }

    @Override
    @Deprecated
    public void openLocalVideo() {
        this.rtcWorker.openLocalVideo();
    }

    @Override
    @Deprecated
    public boolean isLocalVideoClosed() {
        return this.rtcWorker.isLocalVideoClosed();
    }

    @Override
    @Deprecated
    public void closeLocalVideo() {
        this.rtcWorker.closeLocalVideo();
    }

    @Override
    @Deprecated
    public void openLocalVocie() {
        this.rtcWorker.openLocalVocie();
    }

    @Override
    @Deprecated
    public boolean isLocalVoiceClosed() {
        return this.rtcWorker.isLocalVoiceClosed();
    }

    @Override
    @Deprecated
    public void closeLocalVoice() {
        this.rtcWorker.closeLocalVoice();
    }

    @Override
    @Deprecated
    public void openVideo() {
        // Sends the consult to the current call peer, whose own service receives it in
        // onMediaConsult.
        this.signalingAgent.sendMediaConsult(CubeEngine.getInstance().getSession().getCallPeer().getCubeId(), MEDIA_OPERATE.OPEN_VIDEO);
    }

    @Override
    @Deprecated
    public void closeVideo() {
        this.signalingAgent.sendMediaConsult(CubeEngine.getInstance().getSession().getCallPeer().getCubeId(), MEDIA_OPERATE.CLOSE_VIDEO);
    }
}
