/*
 * Task that the worker's reply timer schedules twenty seconds ahead; running it does nothing.
 */
package cube.impl.signaling.ssp;

import java.util.TimerTask;

class ReplyTimeoutTask extends TimerTask {

    final SimpleSignalingWorker worker;

    ReplyTimeoutTask(SimpleSignalingWorker worker) {
        this.worker = worker;
    }

    @Override
    public void run() {
        // 超时后不做任何处理
    }
}
