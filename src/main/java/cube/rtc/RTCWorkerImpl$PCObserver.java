package cube.rtc;

import cube.utils.Log;

import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;

class RTCWorkerImpl$PCObserver implements PeerConnection.Observer {
    final RTCWorkerImpl worker;

    RTCWorkerImpl$PCObserver(RTCWorkerImpl worker) {
        this.worker = worker;
    }

    public void onSignalingChange(PeerConnection.SignalingState signalingState) {
    }

    public void onIceConnectionChange(final PeerConnection.IceConnectionState newState) {
        Log.i("fldy", "onIceConnectionChange:" + newState);
        this.worker.executor.execute(new RTCWorkerImpl$PCObserver$2(this, newState));
    }

    public void onIceConnectionReceivingChange(boolean b) {
    }

    public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
        if (iceGatheringState == PeerConnection.IceGatheringState.COMPLETE) {
            this.worker.rtcICEGatheringCompleted = true;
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
        this.worker.executor.execute(new RTCWorkerImpl$PCObserver$1(this, iceCandidate));
    }

    public void onIceCandidatesRemoved(IceCandidate[] iceCandidates) {
    }

    public void onAddStream(final MediaStream mediaStream) {
        this.worker.executor.execute(new RTCWorkerImpl$PCObserver$3(this, mediaStream));
    }

    public void onRemoveStream(MediaStream mediaStream) {
        this.worker.executor.execute(new RTCWorkerImpl$PCObserver$4(this));
    }

    public void onDataChannel(DataChannel dataChannel) {
    }

    public void onRenegotiationNeeded() {
    }
}
