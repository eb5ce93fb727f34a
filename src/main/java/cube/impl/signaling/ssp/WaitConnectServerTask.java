/*
 * Timer task for the reconnect wait; when it fires it disposes the worker's registration and call.
 */
package cube.impl.signaling.ssp;

import java.util.TimerTask;

class WaitConnectServerTask extends TimerTask {

    final SimpleSignalingWorker worker;

    WaitConnectServerTask(SimpleSignalingWorker worker) {
        this.worker = worker;
    }

    @Override
    public void run() {
        worker.dispose();
    }
}
