/*
 * Builds a call session on the worker. After a pause since the last stop, it creates media
 * constraints, a peer connection and a local stream holding an optional video track and an audio
 * track. It then starts the caller or callee flow and notifies delegates. StopRTCTask writes the
 * terminate time read here, and the worker's factory must already be non-null, as FactoryInitTask
 * sets it.
 */
package cube.rtc;

import android.os.SystemClock;

import cube.impl.call.RTCWorkerDelegate;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.webrtc.PeerConnection;

class StartRTCTask implements Runnable {
    final RTCWorkerImpl worker;
    private final boolean videoEnabled;
    private final boolean initiator;

    StartRTCTask(RTCWorkerImpl worker, boolean videoEnabled, boolean initiator) {
        this.worker = worker;
        this.videoEnabled = videoEnabled;
        this.initiator = initiator;
    }

    public void run() {
        // Wait out the rest of the pause after the previous task was terminated
        long duration = System.currentTimeMillis() - RTCWorkerImpl.terminateTime;
        // If the stop happened 300 ms ago, the task sleeps MAX_SLEEP_TIME minus 300 ms. A
        // difference of zero or less, as after a backward clock change, skips the wait.
        if (duration < RTCWorkerImpl.MAX_SLEEP_TIME && duration > 0L) {
            SystemClock.sleep(RTCWorkerImpl.MAX_SLEEP_TIME - duration);
        }

        this.worker.createMediaConstraints();
        if (this.videoEnabled) {
            // The same EGL context is given for both the local and the remote hardware video
            // coding.
            this.worker.factory.setVideoHwAccelerationOptions(this.worker.eglBase.getEglBaseContext(), this.worker.eglBase.getEglBaseContext());
        }

        // With ICE disabled, an empty server list is passed instead of the worker's last known
        // servers.
        List<PeerConnection.IceServer> iceServers = this.worker.rtcIceDisabled ? new ArrayList<PeerConnection.IceServer>() : this.worker.getLastICEServers();
        this.worker.pc = this.worker.factory.createPeerConnection(iceServers, this.worker.pcConstraints, this.worker.pcObserver);
        this.worker.mediaStream = this.worker.factory.createLocalMediaStream("ARDAMS");

        if (this.videoEnabled) {
            this.worker.initVideoView();
            this.worker.videoCapturer = this.worker.getVideoCapturer(this.worker.useFrontFacingCamera);
            this.worker.mediaStream.addTrack(this.worker.createVideoTrack(this.worker.videoCapturer));
        }

        this.worker.mediaStream.addTrack(this.worker.createAudioTrack());

        // If the peer connection fails, the stream is dropped and neither the caller or callee
        // flow nor didStartRTCTask runs, so delegates hear nothing here.
        if (null == this.worker.pc) {
            this.worker.mediaStream = null;
        } else {
            this.worker.pc.addStream(this.worker.mediaStream);

            if (this.initiator) {
                this.worker.startCaller(this.videoEnabled);
            } else {
                this.worker.startCallee(this.videoEnabled);
            }

            if (this.worker.delegates.size() > 0) {
                Iterator iterator = this.worker.delegates.iterator();
                while (iterator.hasNext()) {
                    RTCWorkerDelegate delegate = (RTCWorkerDelegate) iterator.next();
                    delegate.didStartRTCTask(this.worker);
                }
            }
        }

    }
}
