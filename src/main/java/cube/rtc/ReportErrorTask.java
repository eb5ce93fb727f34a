/*
 * Reports a stored error code to every delegate of the worker, then calls the worker's stopTask.
 * The stop request is made even when no delegate is registered.
 */
package cube.rtc;

import cube.impl.call.RTCWorkerDelegate;
import cube.service.CubeErrorCode;

import java.util.Iterator;

class ReportErrorTask implements Runnable {
    final RTCWorkerImpl worker;
    private final CubeErrorCode code;

    ReportErrorTask(RTCWorkerImpl worker, CubeErrorCode code) {
        this.worker = worker;
        this.code = code;
    }

    public void run() {
        if (this.worker.delegates.size() > 0) {
            Iterator iterator = this.worker.delegates.iterator();

            while (iterator.hasNext()) {
                RTCWorkerDelegate delegate = (RTCWorkerDelegate) iterator.next();
                delegate.didErrorWithMessage(this.worker, this.code);
            }
        }

        this.worker.stopTask();
    }
}
