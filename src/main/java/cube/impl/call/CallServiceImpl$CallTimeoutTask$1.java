package cube.impl.call;

import cube.service.CubeEngine;
import cube.service.CubeErrorCode;

class CallServiceImpl$CallTimeoutTask$1 implements Runnable {

    final CallServiceImpl$CallTimeoutTask timeoutTask;

    CallServiceImpl$CallTimeoutTask$1(CallServiceImpl$CallTimeoutTask task) {
        this.timeoutTask = task;
    }

    @Override
    public void run() {
        this.timeoutTask.callService.fireCallFailed(CubeEngine.getInstance().getSession().getCallPeer().getCubeId(), CubeErrorCode.CallTimeout);
    }
}
