/*
 * Tears down a session in a fixed order. It records the terminate time that StartRTCTask uses to
 * delay its next start, releases both renderers, and disposes the peer connection and video
 * source. It then tells delegates and resets the handshake flags so the next start begins fresh.
 */
package cube.rtc;

import cube.impl.call.RTCWorkerDelegate;

import java.util.Iterator;

class StopRTCTask implements Runnable {
    final RTCWorkerImpl worker;

    StopRTCTask(RTCWorkerImpl worker) {
        this.worker = worker;
    }

    public void run() {
        RTCWorkerImpl.terminateTime = System.currentTimeMillis();

        if (null != this.worker.localRender) {
            this.worker.localRender.release();
            this.worker.localRender = null;
        }

        if (null != this.worker.remoteRender) {
            this.worker.remoteRender.release();
            this.worker.remoteRender = null;
        }

        if (null != this.worker.pc) {
            this.worker.pc.dispose();
            this.worker.pc = null;
        }

        if (null != this.worker.videoSource) {
            this.worker.videoSource.stop();
            this.worker.videoSource.dispose();
            this.worker.videoSource = null;
            // The stopped flag is cleared along with the source, so a later source is not treated
            // as paused.
            this.worker.videoSourceStopped = false;
        }

        if (this.worker.delegates.size() > 0) {
            Iterator iterator = this.worker.delegates.iterator();

            while (iterator.hasNext()) {
                RTCWorkerDelegate delegate = (RTCWorkerDelegate) iterator.next();
                delegate.didStopRTCTask(this.worker);
            }
        }

        this.worker.rtcICEGatheringCompleted = false;
        this.worker.initiator = false;
        this.worker.sdpCreated = false;
    }
}
