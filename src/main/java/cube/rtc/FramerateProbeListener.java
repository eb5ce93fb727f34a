/*
 * Turns frame-rate readings into five-sample averages and pushes them to the worker's media
 * probes. It raises a warning when the average falls below warningFPS and a recovery once it
 * climbs back. All counters and flags are static fields of RTCWorkerImpl, so every worker instance
 * shares them.
 */
package cube.rtc;

import cube.service.CubeEngine;
import cube.service.media.MediaProbe;

import java.util.Iterator;

class FramerateProbeListener implements WebrtcFramerateListener {
    final RTCWorkerImpl worker;

    FramerateProbeListener(RTCWorkerImpl worker) {
        this.worker = worker;
    }

    public void onFramerate(float fps) {
        // Readings are truncated to int and capped at 30, so 42.7 becomes 30 and 24.9 becomes 24.
        RTCWorkerImpl.curFPS = (int) fps;
        RTCWorkerImpl.curFPS = RTCWorkerImpl.curFPS < 30 ? RTCWorkerImpl.curFPS : 30;
        // Every fifth sample the average is computed and reported to the probes
        if (RTCWorkerImpl.counter == 5) {
            RTCWorkerImpl.sum += RTCWorkerImpl.curFPS;
            RTCWorkerImpl.maxFPS = Math.max(RTCWorkerImpl.maxFPS, RTCWorkerImpl.curFPS);
            // The fifth reading is added before the division, and the division is integer:
            // 30+28+25+20+22=125 gives an average of 25.
            RTCWorkerImpl.avgFPS = RTCWorkerImpl.sum / 5;
            RTCWorkerImpl.counter = 1;
            RTCWorkerImpl.sum = 0;
            // The state from before this window is captured, so every probe gets the recovery
            // callback even after the first probe clears isWarning.
            boolean wasWarning = RTCWorkerImpl.isWarning;
            if (this.worker.mediaProbes.size() > 0) {
                Iterator iterator = this.worker.mediaProbes.iterator();

                while (iterator.hasNext()) {
                    MediaProbe probe = (MediaProbe) iterator.next();
                    probe.onRemoteVideoFPS(CubeEngine.getInstance().getMediaService(), 0, 0, RTCWorkerImpl.curFPS, RTCWorkerImpl.avgFPS);
                    if (RTCWorkerImpl.avgFPS < RTCWorkerImpl.warningFPS) {
                        probe.onFrameRateWarning(CubeEngine.getInstance().getMediaService(), RTCWorkerImpl.curFPS, RTCWorkerImpl.avgFPS, RTCWorkerImpl.maxFPS);
                        RTCWorkerImpl.isWarning = true;
                    } else if (RTCWorkerImpl.avgFPS >= RTCWorkerImpl.warningFPS && wasWarning) {
                        probe.onFrameRateRecovering(CubeEngine.getInstance().getMediaService(), RTCWorkerImpl.curFPS, RTCWorkerImpl.avgFPS, RTCWorkerImpl.maxFPS);
                        RTCWorkerImpl.isWarning = false;
                    }
                }
            }
            // The peak is reset so each window reports only its own maximum.
            RTCWorkerImpl.maxFPS = 0;
        } else {
            RTCWorkerImpl.counter = RTCWorkerImpl.counter + 1;
            RTCWorkerImpl.sum = RTCWorkerImpl.sum + RTCWorkerImpl.curFPS;
            if (RTCWorkerImpl.curFPS > RTCWorkerImpl.maxFPS) {
                RTCWorkerImpl.maxFPS = RTCWorkerImpl.curFPS;
            }
        }
    }
}
