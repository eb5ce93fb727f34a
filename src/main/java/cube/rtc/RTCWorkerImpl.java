/*
 * Runs one WebRTC call on Android. It builds media constraints, local audio and video tracks and
 * two SurfaceViewRenderers, rewrites SDP text for codec order and bandwidth, and exchanges offers,
 * answers and ICE candidates through a SignalingWorker. Most public calls post task objects to the
 * single LooperExecutor, so fields such as pc, factory, initiator and the two queues are shared
 * between the calling thread and the executor's thread. start must come before startTask, because
 * start creates the signaling queue and startTask needs factory already set. A callee's signaling
 * messages that arrive before its peer connection exists are queued and replayed by startCallee,
 * and remote candidates wait until both session descriptions are set.
 */
package cube.rtc;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import cube.impl.call.RTCWorker;
import cube.impl.call.RTCWorkerDelegate;
import cube.impl.signaling.SignalingMessage;
import cube.impl.signaling.SignalingWorker;
import cube.service.CubeConfig;
import cube.service.CubeEngine;
import cube.service.CubeErrorCode;
import cube.service.media.MediaProbe;
import cube.utils.Log;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.AudioTrack;
import org.webrtc.CameraEnumerationAndroid;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaCodecVideoEncoder;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RendererCommon;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoCapturerAndroid;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoRendererGui;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

public final class RTCWorkerImpl
implements RTCWorker
{
    private static final String TAG = "RTCWorkerImpl";

    
    /**
     * Default bandwidths written as SDP b=AS values, which SDP reads as kilobits per second. They
     * are static and not final, so every instance shares them, and setSdpLimite and
     * deleteRemoteSdpLimite both read them.
     */
    private static int DEF_VIDEO_BAND = 512;
    private static int DEF_AUDIO_BAND = 56;
    /**
     * Caps the fixed frame rate chosen in createMediaConstraints. Because that rate is 12, the cap
     * never changes it.
     */
    private static final int MAX_VIDEO_FPS = 18;
    /**
     * This HD size is used only when the configured video size has a zero dimension and VP8
     * hardware encoding is available.
     */
    private static final int HD_VIDEO_HEIGHT = 720;
    private static final int HD_VIDEO_WIDTH  = 1280;
    /**
     * Both caps are 1280, so a configured 1920x1080 becomes 1280x1080 and a 720x1280 portrait size
     * passes unchanged.
     */
    private static final int MAX_VIDEO_HEIGHT = 1280;
    private static final int MAX_VIDEO_WIDTH  = 1280;
    /**
     * The value for this audio fmtp parameter is in bits per second, which is why setStartBitrate
     * multiplies its kbps argument by 1000.
     */
    private static final String AUDIO_CODEC_PARAM_BITRATE = "maxaveragebitrate";

    private static final String AUDIO_ECHO_CANCELLATION_CONSTRAINT = "googEchoCancellation";
    private static final String AUDIO_AUTO_GAIN_CONTROL_CONSTRAINT = "googAutoGainControl";
    private static final String AUDIO_HIGH_PASS_FILTER_CONSTRAINT = "googHighpassFilter";
    private static final String AUDIO_NOISE_SUPPRESSION_CONSTRAINT = "googNoiseSuppression";
    private static final String MAX_VIDEO_WIDTH_CONSTRAINT = "maxWidth";
    private static final String MIN_VIDEO_WIDTH_CONSTRAINT = "minWidth";
    private static final String MAX_VIDEO_HEIGHT_CONSTRAINT = "maxHeight";
    private static final String MIN_VIDEO_HEIGHT_CONSTRAINT = "minHeight";
    private static final String MAX_VIDEO_FPS_CONSTRAINT = "maxFrameRate";
    private static final String MIN_VIDEO_FPS_CONSTRAINT = "minFrameRate";
    private static final String DTLS_SRTP_KEY_AGREEMENT_CONSTRAINT = "DtlsSrtpKeyAgreement";

    private Context mContext;

    final PeerConnectionObserver pcObserver = new PeerConnectionObserver(this);
    final SDPObserver sdpObserver = new SDPObserver(this);
    /**
     * Both flags are read only in createMediaConstraints. While true they turn on DTLS-SRTP key
     * agreement and the four audio-processing constraints.
     */
    private boolean enableDTLS = true;
    private boolean enableAudioProcess = true;
    boolean useFrontFacingCamera = true;
    SessionDescription localSdp = null;
    public static final String VIDEO_TRACK_ID = "ARDAMSv0";
    public static final String AUDIO_TRACK_ID = "ARDAMSa0";
    MediaStream mediaStream = null;
    List<RTCWorkerDelegate> delegates = new ArrayList<RTCWorkerDelegate>();
    /**
     * Holds a single pending connect-error timer. createConnectErrorTimer creates it and
     * releaseConnectErrorTimer cancels it and sets it back to null.
     */
    private Timer iceConnectErrorTimer = null;
    /**
     * Created in start and set to null in stop. receiveSignalingMessage and startCallee use it
     * without a null check, so they depend on start having run.
     */
    private LinkedList<SignalingMessage> queuedSignalingMessages;
    /**
     * Created lazily by the incall and candidate messages. stopTask sets it to null, which
     * drainCandidates treats as nothing to drain.
     */
    private LinkedList<IceCandidate> queuedRemoteCandidates;
    List<MediaProbe> mediaProbes = new ArrayList<MediaProbe>();
    SignalingWorker signalingWorker;
    EglBase eglBase;
    SurfaceViewRenderer localRender;
    SurfaceViewRenderer remoteRender;
    String target;
    boolean videoEnabled;
    PeerConnectionFactory  factory;
    PeerConnection  pc;
    private String DEF_VIDEO_CODEC = VIDEO_CODEC_VP8;
    private String DEF_AUDIO_CODEC = AUDIO_CODEC_OPUS;
    final LooperExecutor executor = new LooperExecutor();
    MediaConstraints sdpMediaConstraints;
    MediaConstraints pcConstraints;
    VideoSource videoSource;
    /**
     * While true, start skips posting FactoryInitTask. stop sets it back to false.
     */
    boolean inited = false;
    boolean videoSourceStopped = false;
    boolean initiator = false;
    /**
     * performAnswer reads sdpCreated, rtcICEGatheringCompleted, asyncCandidate and rtcIceDisabled
     * to decide whether the answer can be sent yet.
     */
    boolean answerAllowed = false;
    boolean sdpCreated = false;
    boolean rtcICEGatheringCompleted = false;
    boolean asyncCandidate = false;
    boolean rtcIceDisabled = false;
    /**
     * STUN and TURN servers are kept apart and joined, STUN first, by getLastICEServers.
     */
    private ArrayList<PeerConnection.IceServer> stunServerList;
    private ArrayList<PeerConnection.IceServer> turnServerList;
    int cameraNumber = 0;
    private RendererCommon.ScalingType scalingType = RendererCommon.ScalingType.SCALE_ASPECT_FILL;
    static long MAX_SLEEP_TIME = 2000;
    static long terminateTime = 0L;
    VideoTrack remoteVideoTrack;
    VideoCapturerAndroid videoCapturer;
    private VideoTrack localVideoTrack;
    private AudioTrack localAudioTrack;
    
    
    
    /**
     * Seeds the STUN list with one public server. The TURN list stays empty until addICEServer is
     * called.
     */
    public RTCWorkerImpl()
    {
        this.stunServerList = new ArrayList<PeerConnection.IceServer>(3);
        String stunUrl = "stun:stun.voipbuster.com:3478";
        this.stunServerList.add(new PeerConnection.IceServer(stunUrl));
        
        this.turnServerList = new ArrayList<PeerConnection.IceServer>(2);
    }
    
    private static final String VIDEO_CODEC_VP8 = "VP8";
    private static final String VIDEO_CODEC_VP9 = "VP9";
    private static final String VIDEO_CODEC_H264 = "H264";
    
    /**
     * Puts the configured audio codec first, and the video codec too when video is on. It then
     * adds b=AS lines after the audio and video mid lines, using the default bands of 56 and 512.
     */
    final String configLocalSDP(String sdpStr)
    {
        sdpStr = preferCodec(sdpStr, DEF_AUDIO_CODEC, true);
        sdpStr = videoEnabled ? preferCodec(sdpStr, this.DEF_VIDEO_CODEC, false) : sdpStr;
        
        return  setSdpLimite(sdpStr, DEF_AUDIO_BAND, DEF_VIDEO_BAND);
    }
    
    /**
     * Does the same codec reordering as configLocalSDP, then resets the remote bandwidth lines and
     * transport prefix instead of adding new limits.
     */
    private String configRemoteSDP(String sdpStr)
    {
        sdpStr = preferCodec(sdpStr, DEF_AUDIO_CODEC, true);
        sdpStr = videoEnabled ? preferCodec(sdpStr, this.DEF_VIDEO_CODEC, false) : sdpStr;
        return  deleteRemoteSdpLimite(sdpStr);
    }
    
    private static final String AUDIO_CODEC_ISAC = "ISAC";
    private static final String AUDIO_CODEC_OPUS = "opus";
    private static final String VIDEO_CODEC_PARAM_START_BITRATE = "x-google-start-bitrate";
    private static final String FIELD_TRIAL_AUTOMATIC_RESIZE = "WebRTC-MediaCodecVideoEncoder-AutomaticResize" + "/Enabled/";
    /**
     * Holds the previously emitted line for deleteRemoteSdpLimite. It keeps its value after a call
     * returns, so the first line of the next SDP is compared with the last line of the previous
     * one.
     */
    private static String lastStr = null;
    
    
    // Moves the codec's payload type to the front of the matching media line.
    private static String preferCodec(String sdpDescription, String codec, boolean isAudio) {
        // The description is split on CRLF and joined back with CRLF after every line, so the
        // result always ends in CRLF.
        String[] lines = sdpDescription.split("\r\n");
        int mLineIndex = -1;
        String codecRtpMap = null;
        // Matches a line such as a=rtpmap:111 opus/48000/2 and captures 111. The codec name goes
        // into the regex as-is.
        String regex = "^a=rtpmap:(\\d+) " + codec + "(/\\d+)+[\r]?$";
        Pattern codecPattern = Pattern.compile(regex);
        String mediaDescription = "m=video ";
        if(isAudio) {
            mediaDescription = "m=audio ";
        }
        
        // The loop stops once both the first matching m-line and the first matching rtpmap are
        // found. The rtpmap search covers the whole SDP, not only that m-line's section.
        for(int i = 0; (i < lines.length) && (mLineIndex == -1 || codecRtpMap == null); ++i) {
            if(lines[i].startsWith(mediaDescription)) {
                mLineIndex = i;
            } else {
                Matcher codecMatcher = codecPattern.matcher(lines[i]);
                if(codecMatcher.matches()) {
                    codecRtpMap = codecMatcher.group(1);
                }
            }
        }
        
        if(mLineIndex == -1) {
            Log.w("fldy", "No " + mediaDescription + " line, so can\'t prefer " + codec);
            return sdpDescription;
        } else if(codecRtpMap == null && !VIDEO_CODEC_H264.equals(codec)) {
            Log.w("fldy", "No rtpmap for " + codec);
            return sdpDescription;
        } else {
            Log.d("fldy", "Found " + codec + " rtpmap " + codecRtpMap + ", prefer at " + lines[mLineIndex]);
            String[] origMLineParts = lines[mLineIndex].split(" ");
            String origPayloadType = null;
            // An m-line needs at least four tokens (media, port, protocol and one payload type)
            // before it can be reordered.
            if(origMLineParts.length > 3) {
                StringBuilder newMLine = new StringBuilder();
                // When H264 has no rtpmap, payload type 120 is put first and the old first type is
                // remembered. For m=video 9 RTP/SAVPF 100 116 the result is m=video 9 RTP/SAVPF
                // 120 100 116.
                if (codecRtpMap == null && VIDEO_CODEC_H264.equals(codec)) {
                    origPayloadType = origMLineParts[3];
                    codecRtpMap = "120";
                }
                int origPartIndex = 0;
                newMLine.append(origMLineParts[origPartIndex++]).append(" ");
                newMLine.append(origMLineParts[origPartIndex++]).append(" ");
                newMLine.append(origMLineParts[origPartIndex++]).append(" ");
                newMLine.append(codecRtpMap);
                
                // Copies the remaining payload types, skipping the preferred one so it appears
                // only once. For example, m=audio 9 UDP/TLS/RTP/SAVPF 103 111 9 with opus at 111
                // becomes m=audio 9 UDP/TLS/RTP/SAVPF 111 103 9.
                for(; origPartIndex < origMLineParts.length; ++origPartIndex) {
                    if(!origMLineParts[origPartIndex].equals(codecRtpMap)) {
                        newMLine.append(" ").append(origMLineParts[origPartIndex]);
                    }
                }
                
                lines[mLineIndex] = newMLine.toString();
                Log.d("fldy", "Change media description: " + lines[mLineIndex]);
            } else {
                // A short m-line is left as it is, but the SDP is still rebuilt below with CRLF
                // line endings.
                Log.e("fldy", "Wrong SDP media description format: " + lines[mLineIndex]);
            }
            
            StringBuilder newSdpDescription = new StringBuilder();
            
            for(String line : lines) {
                // For the invented H264 type, an rtpmap line and an fmtp line for 120 are inserted
                // just before the rtpmap line of the old first payload type.
                if(origPayloadType != null && line.startsWith("a=rtpmap:" + origPayloadType)) {
                    newSdpDescription.append("a=rtpmap:" + codecRtpMap + " H264/90000").append("\r\n");
                    newSdpDescription.append("a=fmtp:" + codecRtpMap + " profile-level-id=42e00c;packetization-mode=1").append("\r\n");
                }
                
                newSdpDescription.append(line).append("\r\n");
            }
            
            return newSdpDescription.toString();
        }
    }
    
    /**
     * Reads audioConstraints, so createMediaConstraints must have run first, and factory must
     * already be set.
     */
    final AudioTrack createAudioTrack()
    {
        this.localAudioTrack = this.factory.createAudioTrack(AUDIO_TRACK_ID, this.factory.createAudioSource(this.audioConstraints));
        this.localAudioTrack.setEnabled(true);
        return this.localAudioTrack;
    }
    
    /**
     * Cancels any pending timer first, so at most one is active. It then schedules a single
     * ConnectErrorTimerTask to run after 20 seconds. The null check after the release always
     * passes.
     */
    final void createConnectErrorTimer()
    {
        this.releaseConnectErrorTimer();
        if(this.iceConnectErrorTimer == null) {
            this.iceConnectErrorTimer = new Timer();
            this.iceConnectErrorTimer.schedule(new ConnectErrorTimerTask(this), 20000L);
        }
        
    }
    
    private MediaConstraints videoConstraints;
    private MediaConstraints audioConstraints;
    
    /**
     * Builds the four constraint sets that the factory, the sources and the offer or answer use.
     * When the device reports no cameras it turns videoEnabled off, which also changes later SDP
     * rewriting and makes addMediaProbe and switchCamera refuse.
     */
    final void createMediaConstraints()
    {
        this.pcConstraints = new MediaConstraints();
        if (this.enableDTLS)
            this.pcConstraints.optional.add(new MediaConstraints.KeyValuePair(DTLS_SRTP_KEY_AGREEMENT_CONSTRAINT, "true"));
        else
            this.pcConstraints.optional.add(new MediaConstraints.KeyValuePair(DTLS_SRTP_KEY_AGREEMENT_CONSTRAINT, "false"));

        this.cameraNumber = CameraEnumerationAndroid.getDeviceCount();
        if (this.cameraNumber == 0) {
            Log.w(TAG, "No camera on device. Switch to audio only call.");
            this.videoEnabled = false;
        }
        
        CubeConfig conf = CubeEngine.getInstance().getCubeConfig();
        if (this.videoEnabled) {
            this.videoConstraints = new MediaConstraints();
            int videoWidth = conf.getVideoSize().getWidth();
            int videoHeight = conf.getVideoSize().getHeight();
            
            // A configured size of 0x0 becomes 1280x720 when VP8 hardware encoding is supported.
            // Without that support no size constraints are added at all.
            if((videoWidth == 0 || videoHeight == 0) && MediaCodecVideoEncoder.isVp8HwSupported()) {
                videoWidth = HD_VIDEO_WIDTH;
                videoHeight = HD_VIDEO_HEIGHT;
            }
            
            // Setting the minimum equal to the maximum pins the capture to one exact resolution.
            if (videoWidth > 0 && videoHeight > 0) {
                videoWidth = Math.min(videoWidth, MAX_VIDEO_WIDTH);
                videoHeight = Math.min(videoHeight, MAX_VIDEO_HEIGHT);
                this.videoConstraints.mandatory.add(new MediaConstraints.KeyValuePair(MIN_VIDEO_WIDTH_CONSTRAINT, Integer.toString(videoWidth)));
                this.videoConstraints.mandatory.add(new MediaConstraints.KeyValuePair(MAX_VIDEO_WIDTH_CONSTRAINT, Integer.toString(videoWidth)));
                this.videoConstraints.mandatory.add(new MediaConstraints.KeyValuePair(MIN_VIDEO_HEIGHT_CONSTRAINT, Integer.toString(videoHeight)));
                this.videoConstraints.mandatory.add(new MediaConstraints.KeyValuePair(MAX_VIDEO_HEIGHT_CONSTRAINT, Integer.toString(videoHeight)));
                
            }
            
            // Both the minimum and maximum frame rate are pinned to 12 fps.
            int videoFps = 12;
            videoFps = Math.min(videoFps, MAX_VIDEO_FPS);
            this.videoConstraints.mandatory.add(new MediaConstraints.KeyValuePair(MIN_VIDEO_FPS_CONSTRAINT, Integer.toString(videoFps)));
            this.videoConstraints.mandatory.add(new MediaConstraints.KeyValuePair(MAX_VIDEO_FPS_CONSTRAINT, Integer.toString(videoFps)));
            
        }
        
        this.audioConstraints = new MediaConstraints();
        if (this.enableAudioProcess) {
            Log.d(TAG, "Disabling audio processing");
            this.audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(AUDIO_ECHO_CANCELLATION_CONSTRAINT, "true"));
            this.audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(AUDIO_AUTO_GAIN_CONTROL_CONSTRAINT, "true"));
            this.audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(AUDIO_HIGH_PASS_FILTER_CONSTRAINT, "true"));
            this.audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(AUDIO_NOISE_SUPPRESSION_CONSTRAINT, "true"));
        } else {
            Log.d(TAG, "Disabling audio processing");
            this.audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(AUDIO_ECHO_CANCELLATION_CONSTRAINT, "false"));
            this.audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(AUDIO_AUTO_GAIN_CONTROL_CONSTRAINT, "false"));
            this.audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(AUDIO_HIGH_PASS_FILTER_CONSTRAINT, "false"));
            this.audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(AUDIO_NOISE_SUPPRESSION_CONSTRAINT, "false"));
        }
        
        // Always asks to receive audio. Whether to receive video follows videoEnabled after the
        // camera check above.
        this.sdpMediaConstraints = new MediaConstraints();
        this.sdpMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        if (this.videoEnabled) {
            this.sdpMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
        } else {
            this.sdpMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "false"));
        }
        
    }
    
    /**
     * Needs videoConstraints from createMediaConstraints and localRender from initVideoView,
     * because the track is attached to the local renderer right away.
     */
    final VideoTrack createVideoTrack(VideoCapturerAndroid capturer)
    {
        this.videoSource = this.factory.createVideoSource(capturer, this.videoConstraints);
        this.localVideoTrack = this.factory.createVideoTrack(VIDEO_TRACK_ID, this.videoSource);
        this.localVideoTrack.setEnabled(true);
        this.localVideoTrack.addRenderer(new VideoRenderer(this.localRender));
        return this.localVideoTrack;
    }
    
    // Resets the bandwidth lines of the remote SDP to the default limits and drops the TLS transport prefix.
    private static String deleteRemoteSdpLimite(String sdpDescription) {
        if(sdpDescription == null) {
            return null;
        } else {
            String[] lines = sdpDescription.split("\r\n");
            StringBuilder newSdpDescription = new StringBuilder();
            
            for(String l : lines) {
                String line = l;
                // A b=AS line is replaced only when it comes directly after its m= line. For
                // example, m=audio followed by b=AS:30 becomes b=AS:56, while a b=AS placed after
                // a c= line is left alone.
                if(l.startsWith("b=AS") && lastStr != null && lastStr.startsWith("m=audio")) {
                    line = "b=AS:" + DEF_AUDIO_BAND;
                }
                
                if(l.startsWith("b=AS") && lastStr != null && lastStr.startsWith("m=video")) {
                    line = "b=AS:" + DEF_VIDEO_BAND;
                }
                
                // For example, m=audio 9 UDP/TLS/RTP/SAVPF 111 becomes m=audio 9 RTP/SAVPF 111.
                if(l.contains("UDP/TLS/RTP/SAVPF")) {
                    line = l.replace("UDP/TLS/RTP/SAVPF", "RTP/SAVPF");
                }
                
                lastStr = line;
                newSdpDescription.append(line).append("\r\n");
            }
            
            return newSdpDescription.toString();
        }
    }
    
    /**
     * Adds the held candidates in arrival order and then clears the list. If the list is null,
     * because no incall or candidate message has come yet or stopTask ran, it does nothing.
     */
    final void drainCandidates()
    {
        if(this.queuedRemoteCandidates != null) {
            for(IceCandidate candidate : this.queuedRemoteCandidates) {
                this.pc.addIceCandidate(candidate);
            }
            
            this.queuedRemoteCandidates.clear();
        }
        
    }
    
    /**
     * Builds a new list on every call, with the STUN servers followed by the TURN servers.
     */
    final List<PeerConnection.IceServer> getLastICEServers()
    {
        LinkedList<PeerConnection.IceServer> list = new LinkedList();
        list.addAll(this.stunServerList);
        list.addAll(this.turnServerList);
        
        return list;
    }
    
    /**
     * Falls back to device 0. It picks the named front or back camera only when more than one
     * camera exists and that name is known. If the capturer cannot be created, it reports
     * CameraOpenFailed through the executor and returns null.
     */
    final VideoCapturerAndroid getVideoCapturer(boolean isFrontFacing)
    {
        String cameraDeviceName = CameraEnumerationAndroid.getDeviceName(0);
        String frontCameraDeviceName = CameraEnumerationAndroid.getNameOfFrontFacingDevice();
        String backCameraDeviceName = CameraEnumerationAndroid.getNameOfBackFacingDevice();
        if(isFrontFacing && this.cameraNumber > 1 && frontCameraDeviceName != null) {
            cameraDeviceName = frontCameraDeviceName;
        } else if(!isFrontFacing && this.cameraNumber > 1 && backCameraDeviceName != null) {
            cameraDeviceName = backCameraDeviceName;
        }
        
        VideoCapturerAndroid capturer = VideoCapturerAndroid.create(cameraDeviceName, null, this.eglBase != null ? this.eglBase.getEglBaseContext() : null);
        if(capturer == null) {
            this.reportError(CubeErrorCode.CameraOpenFailed, "Failed to open capturer");
            return null;
        } else {
            return capturer;
        }
    }
    
    /**
     * Needs mContext and eglBase, both set in start. setZOrderMediaOverlay lets the local preview
     * draw above the remote view.
     */
    final void initVideoView()
    {
        this.localRender = new SurfaceViewRenderer(this.mContext);
        this.localRender.init(this.eglBase.getEglBaseContext(), null);
        this.remoteRender = new SurfaceViewRenderer(this.mContext);
        this.remoteRender.init(this.eglBase.getEglBaseContext(), null);
        this.localRender.setZOrderMediaOverlay(true);
        this.updateVideoView();
    }
    
    /**
     * Serialises the three candidate fields that the JSONObject overload below reads back. If a
     * JSONException occurs, the partly filled object is still returned.
     */
    static JSONObject parseIceCandidate(IceCandidate ice) {
        JSONObject joData = new JSONObject();
        
        try {
            joData.put("sdpMid", ice.sdpMid);
            joData.put("sdpMLineIndex", ice.sdpMLineIndex);
            joData.put("sdp", ice.sdp);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        return joData;
    }
    
    /**
     * Returns null when any of the three keys is missing or has the wrong type.
     */
    private static IceCandidate parseIceCandidate(JSONObject jo) {
        IceCandidate ice = null;
        
        try {
            String sdpMID = jo.getString("sdpMid");
            int sdpLineIndex = jo.getInt("sdpMLineIndex");
            String sdp = jo.getString("sdp");
            ice = new IceCandidate(sdpMID, sdpLineIndex, sdp);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        return ice;
    }
    
    /**
     * Marks the answer as allowed and sends the local description only once sdpCreated is set.
     * With async candidates or ICE disabled it does not wait for gathering. Otherwise it also
     * needs gathering complete, and it clears that flag after sending so a repeat call does not
     * resend. answerAllowed is set even when nothing is sent.
     */
    private void performAnswer() {
        this.answerAllowed = true;
        if(this.asyncCandidate) {
            if(this.sdpCreated){
                this.signalingWorker.sendAnswer(this.target, this.pc.getLocalDescription().description);
            }
        } else if(rtcIceDisabled){
            if(this.sdpCreated){
                this.signalingWorker.sendAnswer(this.target, this.pc.getLocalDescription().description);
            }
        } else if(this.rtcICEGatheringCompleted && this.sdpCreated) {
            this.signalingWorker.sendAnswer(this.target, this.pc.getLocalDescription().description);
            
            this.rtcICEGatheringCompleted = false;
        }
        
    }
    
    /**
     * Acts on four message types and ignores all others. A callee applies an invite as the remote
     * offer. A caller applies incall as the remote answer. A candidate is added now or held for
     * later. An end message drops the pending messages.
     */
    final void processSignalingMessage(SignalingMessage msg)
    {
        if(this.pc == null) {
            Log.e(RTCWorkerImpl.class, "Worker has NOT created peer connection...");
        } else {
            String type = msg.getType();
            if(type.equals("invite")) {
                SessionDescription desc;
                if(!this.initiator) {
                    desc = new SessionDescription(SessionDescription.Type.OFFER, (String)msg.getPayload());
                    this.pc.setRemoteDescription(this.sdpObserver, desc);
                }
            } else if(type.equals("incall")) {
                // Creating the list here lets candidates that arrive before the local description
                // is set be held instead of added too early.
                if(this.queuedRemoteCandidates == null) {
                    this.queuedRemoteCandidates = new LinkedList();
                }
                if(this.initiator) {
                    SessionDescription desc = new SessionDescription(SessionDescription.Type.ANSWER, (String)msg.getPayload());
                    this.pc.setRemoteDescription(this.sdpObserver, desc);
                }
            } else if(type.equals("candidate")) {
                IceCandidate candidate = parseIceCandidate((JSONObject) msg.getPayload());
                // Adding a candidate needs both descriptions in place. Until then it goes to
                // queuedRemoteCandidates, which drainCandidates later empties.
                if(this.pc.getRemoteDescription() != null && this.pc.getLocalDescription() != null) {
                    this.pc.addIceCandidate(candidate);
                } else {
                    if(this.queuedRemoteCandidates == null) {
                        this.queuedRemoteCandidates = new LinkedList();
                    }
                    
                    // Held until both the remote and the local description are set.
                    this.queuedRemoteCandidates.offer(candidate);
                }
            } else if(type.equals("end")) {
                this.queuedSignalingMessages.clear();
            }
            
        }
    }

    // Adds a bandwidth line after the audio and video mid lines.
    private static String setSdpLimite(String sdpStr,int audioLimite,int videoLimite) {
        if(sdpStr == null) {
            return null;
        } else {
            // A limit of 0 falls back to the default. With 56 and 512, a=mid:audio becomes
            // a=mid:audio followed by a new line b=AS:56.
            int audioBand = audioLimite == 0 ? DEF_AUDIO_BAND : audioLimite;
            int videoBand = videoLimite == 0 ? DEF_VIDEO_BAND : videoLimite;
            
            return sdpStr.replace("a=mid:audio","a=mid:audio\r\nb=AS:" + audioBand).replace("a=mid:video", "a=mid:video\r\nb=AS:" + videoBand);
        }
    }

    /**
     * Finds the first rtpmap line for the codec. It then either appends a start bitrate to that
     * payload's first fmtp line, or inserts a new fmtp line right after the rtpmap line. Video
     * values are kbps under x-google-start-bitrate, and audio values are bps under
     * maxaveragebitrate.
     */
    private static String setStartBitrate(String codec, boolean isVideoCodec, String sdpDescription, int bitrateKbps) {
        String[] lines = sdpDescription.split("\r\n");
        int mLineIndex = -1;
        String codecRtpMap = null;
        String regex = "^a=rtpmap:(\\d+) " + codec + "(/\\d+)+[\r]?$";
        Pattern codecPattern = Pattern.compile(regex);
        
        for(int lineIndex = 0; lineIndex < lines.length; ++lineIndex) {
            Matcher codecMatcher = codecPattern.matcher(lines[lineIndex]);
            if(codecMatcher.matches()) {
                codecRtpMap = codecMatcher.group(1);
                mLineIndex = lineIndex;
                break;
            }
        }

        if(codecRtpMap == null) {
            Log.w("fldy", "No rtpmap for " + codec + " codec");
            return sdpDescription;
        } else {

            Log.d("fldy", "Found " + codec + " rtpmap " + codecRtpMap + " at " + lines[mLineIndex]);
            // The fmtp line must begin with a key=digits pair to match. For example, opus 111 at
            // 32 kbps turns a=fmtp:111 minptime=10 into a=fmtp:111 minptime=10;
            // maxaveragebitrate=32000.
            String fmtpRegex = "a=fmtp:" + codecRtpMap + " \\w+=\\d+.*[\r]?$";
            Pattern fmtpPattern = Pattern.compile(fmtpRegex);
            boolean bitrateSet = false;

            int i;
            for(i = 0; i < lines.length; ++i) {
                Matcher fmtpMatcher = fmtpPattern.matcher(lines[i]);
                if(fmtpMatcher.matches()) {
                    Log.d("fldy", "Found " + codec + " " + lines[i]);
                    if(isVideoCodec) {
                        bitrateSet = true;
                        lines[i] = lines[i] + "; " + VIDEO_CODEC_PARAM_START_BITRATE + "=" + bitrateKbps;
                    } else {
                        bitrateSet = true;
                        lines[i] = lines[i] + "; " + AUDIO_CODEC_PARAM_BITRATE + "=" + bitrateKbps * 1000;
                    }

                    Log.d("fldy", "Update remote SDP line: " + lines[i]);
                    break;
                }
            }

            StringBuilder newSdpDescription = new StringBuilder();

            for(i = 0; i < lines.length; ++i) {
                newSdpDescription.append(lines[i]).append("\r\n");
                // When no fmtp matched, the new line is a=fmtp:111 maxaveragebitrate=32000 in the
                // same opus example.
                if(!bitrateSet && i == mLineIndex) {
                    String bitrateLine;
                    if(isVideoCodec) {
                        bitrateLine = "a=fmtp:" + codecRtpMap + " " + VIDEO_CODEC_PARAM_START_BITRATE + "=" + bitrateKbps;
                    } else {
                        bitrateLine = "a=fmtp:" + codecRtpMap + " " + AUDIO_CODEC_PARAM_BITRATE + "=" + bitrateKbps * 1000;
                    }

                    Log.d("fldy", "Add remote SDP line: " + bitrateLine);
                    newSdpDescription.append(bitrateLine).append("\r\n");
                }
            }

            sdpDescription = newSdpDescription.toString();
            return sdpDescription;
        }
    }
    
    /**
     * Replays the queued messages on the calling thread, not through the executor, with any invite
     * first because it was put at the head of the queue. It then clears the queue and tries to
     * send the answer.
     */
    final void startCallee(boolean videoEnabled)
    {
        for(SignalingMessage sm : this.queuedSignalingMessages) {
            this.processSignalingMessage(sm);
        }
        
        this.queuedSignalingMessages.clear();
        this.performAnswer();
    }
    
    /**
     * The offer comes back through sdpObserver, using the constraints built in
     * createMediaConstraints.
     */
    final void startCaller(boolean videoEnabled)
    {
        this.pc.createOffer(this.sdpObserver, this.sdpMediaConstraints);
    }
    
    /**
     * Static frame-rate counters are shared by every instance. reSetCounter resets only counter,
     * sum and isWarning, so the FPS values keep their last readings.
     */
    static int counter = 1;
    static int avgFPS = 8;
    static int curFPS = 8;
    static int maxFPS = 8;
    static int sum = 0;
    static boolean isWarning = false;
    static int warningFPS = 5;
    
    /**
     * The counters are reset before a new listener is installed on the static VideoRendererGui
     * hook, so the new listener starts from zero.
     */
    private void startFramerateListener() {
        this.reSetCounter();
        this.setFramerateListener(new FramerateProbeListener(this));
    }
    
    private void reSetCounter() {
        counter = 1;
        sum = 0;
        isWarning = false;
    }
    
    /**
     * Cancels and purges the pending timer, then sets the field to null so createConnectErrorTimer
     * can schedule a new one. It does nothing when no timer exists.
     */
    final void releaseConnectErrorTimer()
    {
        if(this.iceConnectErrorTimer != null) {
            this.iceConnectErrorTimer.cancel();
            this.iceConnectErrorTimer.purge();
            this.iceConnectErrorTimer = null;
        }
        
    }
    
    /**
     * Runs on the executor. Only the error code goes to ReportErrorTask; the reason text is not
     * passed along.
     */
    final void reportError(CubeErrorCode code, String reason)
    {
        this.executor.execute(new ReportErrorTask(this, code));
    }
    
    final void switchCameraInternal()
    {
        this.executor.execute(new SwitchCameraInternalTask(this));
    }
    
    /**
     * Needs both renderers from initVideoView. The remote view is never mirrored and the local
     * view always is. The local view switches to aspect-fit once ICE gathering has completed.
     */
    final void updateVideoView()
    {
        this.remoteRender.setScalingType(this.scalingType);
        this.remoteRender.setMirror(false);
        if (rtcICEGatheringCompleted)
            this.localRender.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
        else
            this.localRender.setScalingType(this.scalingType);
        this.localRender.setMirror(true);
    }
    
    @Override
    public void addDelegate(RTCWorkerDelegate delegate)
    {
        // There is no duplicate check, so a delegate added twice is notified twice.
        this.delegates.add(delegate);
    }
    
    @Override
    public void addICEServer(String stunHost, int stunPort, String turnHost, int turnPort, String turnUser, String turnPassword)
    {
        // Each call adds one STUN and one TURN entry. For example, host a and port 3478 give
        // stun:a:3478.
        String stunUrl = "stun:" + stunHost + ":" + stunPort;
        String turnUrl = "turn:" + turnHost + ":" + turnPort;
        this.stunServerList.add(new PeerConnection.IceServer(stunUrl));
        this.turnServerList.add(new PeerConnection.IceServer(turnUrl, turnUser, turnPassword));
    }
    
    @Override
    public boolean addMediaProbe(MediaProbe probe)
    {
        // Refused when video is off or the probe is null. Only the first probe added starts the
        // frame-rate listener.
        if(this.videoEnabled && probe != null) {
            this.mediaProbes.add(probe);
            if(this.mediaProbes.size() == 1) {
                this.startFramerateListener();
            }
            
            return true;
        } else {
            return false;
        }
    }
    
    @Deprecated
    @Override
    public void closeLocalVideo()
    {
        // Turning off local video also mutes the remote video track and removes the frame-rate
        // listener.
        if(this.localVideoTrack != null && this.localVideoTrack.enabled()) {
            this.localVideoTrack.setEnabled(false);
            if(this.remoteVideoTrack != null) {
                this.remoteVideoTrack.setEnabled(false);
            }
            this.setFramerateListener(null);
        }
        
    }
    
    @Override
    public void closeLocalVoice()
    {
        if(this.localAudioTrack != null && this.localAudioTrack.enabled()) {
            this.localAudioTrack.setEnabled(false);
        }
        
    }
    
    @Override
    public boolean enableCapturedCamera(boolean enable, long timeout)
    {
        if(enable) {
            // A timeout of 2000 ms or less becomes 10000 ms. For example, 1500 gives 10000, while
            // 5000 stays 5000. The listener is set on the VideoCapturerAndroid class, not on this
            // instance.
            VideoCapturerAndroid.setListener(new CapturedCameraListener(this), timeout <= 2000L ? 10000L : timeout);
        } else {
            VideoCapturerAndroid.setListener(null, 0L);
        }
        
        return true;
    }
    
    @Override
    public View getLocalView()
    {
        // Removes the view from its current parent so the caller can add it to a new layout
        // without a second-parent error. Returns null before initVideoView has run.
        if(this.localRender != null) {
            View videoView = this.localRender;
            ViewGroup parent = (ViewGroup)videoView.getParent();
            if(parent != null) {
                parent.removeView(videoView);
            }
        }
        
        return this.localRender;
    }
    
    @Override
    public List<MediaProbe> getMediaProbe()
    {
        return this.mediaProbes;
    }
    
    @Override
    public View getRemoteView()
    {
        // Detaches the remote renderer from its old parent for the same reason as getLocalView.
        if(this.remoteRender != null) {
            View videoView = this.remoteRender;
            ViewGroup parent = (ViewGroup)videoView.getParent();
            if(parent != null) {
                parent.removeView(videoView);
            }
        }
        
        return this.remoteRender;
    }
    
    @Override
    public View getVideoView()
    {
        // Returns the same remote renderer as getRemoteView.
        if(this.remoteRender != null) {
            View videoView = this.remoteRender;
            ViewGroup parent = (ViewGroup)videoView.getParent();
            if(parent != null) {
                parent.removeView(videoView);
            }
        }
        
        return this.remoteRender;
    }
    
    @Override
    public boolean isAudioEnabled()
    {
        return this.localAudioTrack != null ? this.localAudioTrack.enabled() : false;
    }
    
    @Override
    public boolean isLocalVideoClosed()
    {
        return this.localVideoTrack == null || !this.localVideoTrack.enabled();
    }
    
    @Override
    public boolean isLocalVoiceClosed()
    {
        return this.localAudioTrack == null || !this.localAudioTrack.enabled();
    }
    
    @Override
    public boolean isVideoEnabled()
    {
        return this.localVideoTrack != null ? this.localVideoTrack.enabled() : false;
    }
    
    @Override
    public void onAudioManagerChangedState()
    {
    }
    
    @Deprecated
    @Override
    public void openLocalVideo()
    {
        // Undoes closeLocalVideo. Reopening also restarts the frame-rate listener with reset
        // counters.
        if(this.localVideoTrack != null && !this.localVideoTrack.enabled()) {
            this.localVideoTrack.setEnabled(true);
            if(this.remoteVideoTrack != null) {
                this.remoteVideoTrack.setEnabled(true);
            }
            this.startFramerateListener();
        }
        
    }
    
    @Override
    public void openLocalVocie()
    {
        if(this.localAudioTrack != null && !this.localAudioTrack.enabled()) {
            this.localAudioTrack.setEnabled(true);
        }
        
    }
    
    @Override
    public void receiveSignalingMessage(SignalingMessage sm)
    {
        // A caller, or a callee whose peer connection exists, handles the message on the executor.
        // Otherwise the message is queued for startCallee, with an invite put in front so the
        // offer is applied before any candidates. Every delegate is told about each queued
        // message.
        if(this.initiator || this.pc != null) {
            this.executor.execute(new SignalingMessageTask(this, sm));
        } else {
            if(sm.getType().equals("invite")) {
                this.queuedSignalingMessages.addFirst(sm);
            } else {
                this.queuedSignalingMessages.add(sm);
            }
            
            if(this.delegates.size() > 0) {
                for(RTCWorkerDelegate delegate : this.delegates) {
                    delegate.didReceiveSignaling(this, sm.getCalleeNumber());
                }
            }
        }
        
    }
    
    public void removeDelegate(RTCWorkerDelegate delegate)
    {
        // Removes only the first matching entry.
        this.delegates.remove(delegate);
    }
    
    @Override
    public boolean removeMediaProbe(MediaProbe probe)
    {
        // Returns true even when the probe was not in the list. The listener is removed only when
        // the list becomes empty.
        if(this.videoEnabled && probe != null) {
            this.mediaProbes.remove(probe);
            if(this.mediaProbes.size() == 0) {
                this.setFramerateListener(null);
            }
            
            return true;
        } else {
            return false;
        }
    }
    
    @Override
    public void setAsyncCandidateEnabled(boolean enabled)
    {
        this.asyncCandidate = enabled;
    }
    
    @Override
    public void setAudioEnabled(boolean enable)
    {
        if(this.localAudioTrack != null) {
            this.localAudioTrack.setEnabled(enable);
        }
        
    }
    
    /**
     * The listener is global to VideoRendererGui. Passing null removes it.
     */
    public void setFramerateListener(WebrtcFramerateListener listener)
    {
        VideoRendererGui.setFramerateListener(listener);
    }
    
    @Override
    public void setIceDisabled(boolean disabled)
    {
        this.rtcIceDisabled = disabled;
    }
    
    @Override
    public void setLocalVideoViewPosition(int x, int y, int width, int height)
    {
    }
    
    @Override
    public void setVideoEnabled(boolean enabled)
    {
        // Has no effect when there is no local track or the call has no video.
        if(this.localVideoTrack != null && this.videoEnabled) {
            this.localVideoTrack.setEnabled(enabled);
            if(this.remoteVideoTrack != null) {
                this.remoteVideoTrack.setEnabled(enabled);
            }
            if(enabled) {
                this.startFramerateListener();
            } else {
                this.setFramerateListener(null);
            }
        }
        
    }
    
    @Override
    public void start(Context context, boolean enablePreview)
    {
        // A new EglBase is created on every call. The factory is initialised only while inited is
        // false. The message queue is replaced, which drops anything queued before.
        this.mContext = context;
        this.executor.requestStart();
        this.eglBase = EglBase.create();
        if(!this.inited) {
            this.executor.execute(new FactoryInitTask(this, context, enablePreview));
        }
        
        this.queuedSignalingMessages = new LinkedList();
    }
    
    @Override
    public boolean startTask(SignalingWorker worker, boolean isInitiator, String calleeNumber, boolean video)
    {
        // Proceeds only when the factory exists and no peer connection is active, so a second call
        // during a call returns false. The fields are set on the calling thread before
        // StartRTCTask is posted.
        if(this.factory != null && this.pc == null) {
            this.signalingWorker = worker;
            this.initiator = isInitiator;
            this.target = calleeNumber;
            this.videoEnabled = video;
            
            StartRTCTask task = new StartRTCTask(this, video, isInitiator);
            this.executor.execute(task);
            return true;
        } else {
            return false;
        }
    }
    
    @Override
    public boolean startTask(SignalingWorker worker, boolean initiator, String calleeNumber, boolean video, String audioCodec, String videoCodec )
    {
        // The codec names persist for later calls and are stored even when the start that follows
        // is refused.
        this.DEF_AUDIO_CODEC = audioCodec;
        this.DEF_VIDEO_CODEC = videoCodec;
        return startTask(worker, initiator, calleeNumber,video);
    }
    
    public void startVideoSource()
    {
        // Restarts only a video source that was marked stopped.
        if(this.videoSource != null && this.videoSourceStopped) {
            this.executor.execute(new VideoSourceRestartTask(this));
        }
        
    }
    
    @Override
    public void stop()
    {
        // Sets the queue to null, so start must run again before receiveSignalingMessage or
        // startCallee are used. The dispose task is posted before requestStop is called.
        if(this.queuedSignalingMessages != null) {
            this.queuedSignalingMessages.clear();
            this.queuedSignalingMessages = null;
        }
        this.executor.execute(new FactoryDisposeTask(this));
        this.inited = false;
        this.executor.requestStop();
    }
    
    @Override
    public void stopTask()
    {
        // Keeps the message list but empties it, and drops the candidate queue. StopRTCTask is
        // posted only when a peer connection exists.
        if(this.queuedSignalingMessages != null) {
            this.queuedSignalingMessages.clear();
        }
        
        this.queuedRemoteCandidates = null;
        
        if(this.pc != null) {
            StopRTCTask task = new StopRTCTask(this);
            this.executor.execute(task);
        }
    }
    
    public void stopVideoSource()
    {
        if(this.videoSource != null) {
            this.executor.execute(new VideoSourceStopTask(this));
        }
        
    }
    
    @Override
    public void switchCamera()
    {
        // Needs both video and an active peer connection.
        if(this.videoEnabled && this.pc != null) {
            this.executor.execute(new SwitchCameraTask(this));
        }
        
    }
}
