/*
 * Releases the worker's peer connection factory if one exists and clears the field so a later init
 * task builds a fresh one, then shuts down WebRTC's internal tracing.
 */
package cube.rtc;

import org.webrtc.PeerConnectionFactory;

class FactoryDisposeTask implements Runnable {
    final RTCWorkerImpl worker;

    FactoryDisposeTask(RTCWorkerImpl worker) {
        this.worker = worker;
    }

    public void run() {
        if (null != this.worker.factory) {
            this.worker.factory.dispose();
            this.worker.factory = null;
        }

        PeerConnectionFactory.stopInternalTracingCapture();
        PeerConnectionFactory.shutdownInternalTracer();
    }
}
