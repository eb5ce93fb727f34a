/*
 * Receives the peer connection's SDP callbacks and drives the offer/answer steps of an
 * RTCWorkerImpl, whose fields it reads and writes directly. A created description is stored in
 * worker.localSdp, then SetLocalDescriptionTask, run on worker.executor, applies it and may send
 * it as an invite or answer through the signaling worker. After any set succeeds, the answerer
 * creates its answer while only the remote offer is set, and either side drains queued candidates
 * once both descriptions exist. Create and set failures go to worker.reportError.
 */
package cube.rtc;

import cube.service.CubeErrorCode;
import cube.utils.Log;

import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

class SDPObserver implements SdpObserver {

    final RTCWorkerImpl worker;

    SDPObserver(RTCWorkerImpl worker) {
        this.worker = worker;
    }

    @Override
    public void onCreateFailure(String error) {
        worker.reportError(CubeErrorCode.CreateSessionDescriptionFailed, "Create SDP error: " + error);
    }

    @Override
    public void onCreateSuccess(SessionDescription origSdp) {
        // Only offers are rewritten through configLocalSDP, keeping their type; an answer is
        // stored unchanged.
        if (origSdp.type == SessionDescription.Type.OFFER) {
            worker.localSdp = new SessionDescription(origSdp.type, worker.configLocalSDP(origSdp.description));
        } else {
            worker.localSdp = origSdp;
        }

        // The description is applied on the worker's executor, not on the callback's thread.
        worker.executor.execute(new SetLocalDescriptionTask(this));
    }

    @Override
    public void onSetFailure(String error) {
        Log.e("fldy", "==>:" + error);
        worker.reportError(CubeErrorCode.SetSessionDescriptionFailed, "Set SDP error: " + error);
    }

    @Override
    public void onSetSuccess() {
        // Called after a local or a remote description is set, so the branches tell which step
        // just finished from which descriptions are present.
        worker.executor.execute(new Runnable() {
            @Override
            public void run() {
                // With no connection there is nothing to drain or answer.
                if (worker.pc == null) {
                    return;
                }
                if (worker.initiator) {
                    // For offerer side.
                    if (worker.pc.getRemoteDescription() != null) {
                        // We've set our local offer and received & set the remote answer, so drain candidates.
                        worker.drainCandidates();
                    }
                } else {
                    // For answerer side.
                    if (worker.pc.getLocalDescription() != null) {
                        // We've set our local answer and set the remote offer, so drain candidates.
                        worker.drainCandidates();
                    } else {
                        // Create answer.
                        worker.pc.createAnswer(worker.sdpObserver, worker.sdpMediaConstraints);
                    }
                }
            }
        });
    }

    static class SetLocalDescriptionTask implements Runnable {
        final SDPObserver observer;

        SetLocalDescriptionTask(SDPObserver observer) {
            this.observer = observer;
        }

        public void run() {
            if (null != this.observer.worker.pc) {
                this.observer.worker.pc.setLocalDescription(this.observer.worker.sdpObserver, this.observer.worker.localSdp);
                // sdpCreated is set as soon as the set is requested, not when onSetSuccess reports
                // it done.
                this.observer.worker.sdpCreated = true;

                // With asyncCandidate the description is sent at once; otherwise it is sent here
                // only if ICE gathering has already completed, and an answer in either case only
                // when answerAllowed is true.
                if (this.observer.worker.asyncCandidate) {
                    if (this.observer.worker.initiator) {
                        // The text sent is read back from pc.getLocalDescription(), not taken from
                        // worker.localSdp.
                        this.observer.worker.signalingWorker.sendInvite(this.observer.worker.target, this.observer.worker.pc.getLocalDescription().description);
                    } else if (this.observer.worker.answerAllowed) {
                        this.observer.worker.signalingWorker.sendAnswer(this.observer.worker.target, this.observer.worker.pc.getLocalDescription().description);
                    }
                } else if (this.observer.worker.initiator) {
                    if (this.observer.worker.rtcICEGatheringCompleted) {
                        this.observer.worker.signalingWorker.sendInvite(this.observer.worker.target, this.observer.worker.pc.getLocalDescription().description);
                    }
                } else if (this.observer.worker.answerAllowed && this.observer.worker.rtcICEGatheringCompleted) {
                    this.observer.worker.signalingWorker.sendAnswer(this.observer.worker.target, this.observer.worker.pc.getLocalDescription().description);
                }
            }

        }
    }
}
