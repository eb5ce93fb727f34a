package cube.impl.call;

import cube.service.CubeEngine;
import cube.utils.Log;

class CallServiceImpl$TerminateTimeoutTask implements Runnable {

    final CallServiceImpl callService;

    CallServiceImpl$TerminateTimeoutTask(CallServiceImpl callServiceImpl) {
        this.callService = callServiceImpl;
    }

    @Override
    public void run() {
        Log.e("Terminate Call timeout");

        if (callService.signalingAgent.isCalling() && callService.signalingAgent.isWorking()) {
            // 发送取消消息
            callService.signalingAgent.sendTerminate(CubeEngine.getInstance().getSession().getCallPeer().getCubeId());
        }

        // 释放计时器，重置状态
        callService.releaseTerminateTimer();
    }
}
