/*
 * Timer task that, when it fires, reports an ICE connection failure to every delegate of the
 * worker; with no delegates registered it does nothing, not even logging.
 */
package cube.rtc;

import cube.impl.call.RTCWorkerDelegate;
import cube.service.CubeErrorCode;
import cube.utils.Log;

import java.util.Iterator;
import java.util.TimerTask;

class ConnectErrorTimerTask extends TimerTask {
    final RTCWorkerImpl worker;

    ConnectErrorTimerTask(RTCWorkerImpl worker) {
        this.worker = worker;
    }

    public void run() {
        if (this.worker.delegates.size() > 0) {
            Log.e("fldy", "createConnectErrorTimer==>:");
            Iterator iterator = this.worker.delegates.iterator();

            while (iterator.hasNext()) {
                RTCWorkerDelegate delegate = (RTCWorkerDelegate) iterator.next();
                // Each delegate receives the worker itself as the source of the error.
                delegate.didErrorWithMessage(this.worker, CubeErrorCode.ICEConnectionFailed);
            }
            return;
        }
    }
}
