/*
 * Turns WebRTC peer-connection events for an RTCWorkerImpl into worker actions. ICE candidates,
 * ICE connection changes and added or removed streams are wrapped in tasks and queued on the
 * worker's executor, so they run in order off the WebRTC callback thread. ICE gathering completion
 * is handled directly. Without async candidates, gathering completion is when the full local
 * description goes out as an invite or an answer. A disconnect starts the worker's connect-error
 * timer, a connect cancels it, and a failure reports an error to every delegate.
 */
package cube.rtc;

import android.os.SystemClock;

import cube.impl.call.RTCWorkerDelegate;
import cube.service.CubeErrorCode;
import cube.utils.Log;

import java.util.Iterator;

import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.VideoRenderer;

class PeerConnectionObserver implements PeerConnection.Observer {
    final RTCWorkerImpl worker;

    PeerConnectionObserver(RTCWorkerImpl worker) {
        this.worker = worker;
    }

    public void onSignalingChange(PeerConnection.SignalingState signalingState) {
    }

    public void onIceConnectionChange(final PeerConnection.IceConnectionState newState) {
        Log.i("fldy", "onIceConnectionChange:" + newState);
        this.worker.executor.execute(new IceConnectionChangeTask(this, newState));
    }

    public void onIceConnectionReceivingChange(boolean b) {
    }

    public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
        if (iceGatheringState == PeerConnection.IceGatheringState.COMPLETE) {
            // Set whether or not anything is sent below, so the worker can see that gathering has
            // finished.
            this.worker.rtcICEGatheringCompleted = true;
            // Without async candidates, candidates travel only inside the local description, so it
            // is sent once gathering completes. The initiator sends an invite once its SDP exists.
            // The answering side sends an answer only when answering is allowed and its SDP
            // exists. If the SDP is not ready, nothing is sent here.
            if (!this.worker.asyncCandidate) {
                if (this.worker.initiator) {
                    if (this.worker.sdpCreated) {
                        this.worker.signalingWorker.sendInvite(this.worker.target, this.worker.pc.getLocalDescription().description);
                    }
                } else if (this.worker.answerAllowed && this.worker.sdpCreated) {
                    this.worker.signalingWorker.sendAnswer(this.worker.target, this.worker.pc.getLocalDescription().description);
                }
            }
        }
    }

    public void onIceCandidate(final IceCandidate iceCandidate) {
        // Every candidate is queued, whatever the mode. SendCandidateTask decides whether to send
        // it.
        this.worker.executor.execute(new SendCandidateTask(this, iceCandidate));
    }

    public void onIceCandidatesRemoved(IceCandidate[] iceCandidates) {
    }

    public void onAddStream(final MediaStream mediaStream) {
        this.worker.executor.execute(new AddStreamTask(this, mediaStream));
    }

    public void onRemoveStream(MediaStream mediaStream) {
        this.worker.executor.execute(new RemoveStreamTask(this));
    }

    public void onDataChannel(DataChannel dataChannel) {
    }

    public void onRenegotiationNeeded() {
    }

    static class SendCandidateTask implements Runnable {
        final PeerConnectionObserver observer;
        private final IceCandidate candidate;

        SendCandidateTask(PeerConnectionObserver observer, IceCandidate candidate) {
            this.observer = observer;
            this.candidate = candidate;
        }

        public void run() {
            // asyncCandidate is read when the task runs, not when the candidate arrived. In
            // non-async mode the candidate is dropped here, because the description sent at
            // gathering completion already carries it.
            if (this.observer.worker.asyncCandidate) {
                this.observer.worker.signalingWorker.sendCandidate(this.observer.worker.target, RTCWorkerImpl.parseIceCandidate(this.candidate));
            }
        }
    }

    static class IceConnectionChangeTask implements Runnable {
        final PeerConnectionObserver observer;
        private final PeerConnection.IceConnectionState newState;

        IceConnectionChangeTask(PeerConnectionObserver observer, PeerConnection.IceConnectionState newState) {
            this.observer = observer;
            this.newState = newState;
        }

        public void run() {
            // CONNECTED cancels the connect-error timer. DISCONNECTED starts it, so a later
            // CONNECTED can still cancel it. FAILED cancels it and reports ICEConnectionFailed to
            // every delegate. All other states are ignored.
            switch (this.newState) {
                case CONNECTED:
                    this.observer.worker.releaseConnectErrorTimer();
                    break;
                case FAILED:
                    this.observer.worker.releaseConnectErrorTimer();
                    if (this.observer.worker.delegates.size() > 0) {
                        Log.e("fldy", "releaseConnectErrorTimer==>:");
                        Iterator iterator = this.observer.worker.delegates.iterator();
                        while (iterator.hasNext()) {
                            RTCWorkerDelegate delegate = (RTCWorkerDelegate) iterator.next();
                            delegate.didErrorWithMessage(this.observer.worker, CubeErrorCode.ICEConnectionFailed);
                        }
                    }
                    break;
                case DISCONNECTED:
                    this.observer.worker.createConnectErrorTimer();
                    break;
                default:
                    break;
            }
        }
    }

    static class AddStreamTask implements Runnable {
        final PeerConnectionObserver observer;
        private final MediaStream stream;

        AddStreamTask(PeerConnectionObserver observer, MediaStream stream) {
            this.observer = observer;
            this.stream = stream;
        }

        public void run() {
            // All work is skipped when the worker's pc is null.
            if (null != this.observer.worker.pc) {
                // A stream with more than one audio or video track is reported as TransportError,
                // and no delegate hears about the stream.
                if (this.stream.audioTracks.size() > 1 || this.stream.videoTracks.size() > 1) {
                    this.observer.worker.reportError(CubeErrorCode.TransportError, "Weird-looking stream: ");
                    return;
                }

                // Give the remote view a moment to be created
                if (null == this.observer.worker.remoteRender && this.stream.videoTracks.size() == 1) {
                    // Blocks the executor thread for one second, which delays every task queued
                    // behind this one. If remoteRender is still null afterwards, the track is not
                    // attached, but delegates are still notified.
                    SystemClock.sleep(1000);
                }

                if (this.stream.videoTracks.size() == 1 && null != this.observer.worker.remoteRender) {
                    // The remote track is stored on the worker so RemoveStreamTask can clear it.
                    // It is enabled and given a renderer for remoteRender before the view is
                    // updated.
                    this.observer.worker.remoteVideoTrack = this.stream.videoTracks.get(0);
                    this.observer.worker.remoteVideoTrack.setEnabled(true);
                    this.observer.worker.remoteVideoTrack.addRenderer(new VideoRenderer(this.observer.worker.remoteRender));
                    this.observer.worker.updateVideoView();
                }
                if (this.observer.worker.delegates.size() > 0) {
                    Iterator iterator = this.observer.worker.delegates.iterator();

                    while (iterator.hasNext()) {
                        RTCWorkerDelegate delegate = (RTCWorkerDelegate) iterator.next();
                        delegate.didReceiveRemoteStream(this.observer.worker);
                    }
                }
            }

        }
    }

    static class RemoveStreamTask implements Runnable {
        final PeerConnectionObserver observer;

        RemoveStreamTask(PeerConnectionObserver observer) {
            this.observer = observer;
        }

        public void run() {
            // Only the stored remote video track reference is cleared. Renderers and delegates are
            // left untouched.
            this.observer.worker.remoteVideoTrack = null;
        }
    }
}
