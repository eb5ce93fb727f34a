/*
 * Defers handling of one signaling message: running the task passes the captured message to the
 * worker's processSignalingMessage.
 */
package cube.rtc;

import cube.impl.signaling.SignalingMessage;

class SignalingMessageTask implements Runnable {
    final RTCWorkerImpl worker;
    private final SignalingMessage message;

    SignalingMessageTask(RTCWorkerImpl worker, SignalingMessage message) {
        this.worker = worker;
        this.message = message;
    }

    public void run() {
        this.worker.processSignalingMessage(this.message);
    }
}
