package cube.impl.call;

import cube.service.CubeEngine;
import cube.utils.Log;
import cube.utils.UIHandler;

class CallServiceImpl$CallTimeoutTask implements Runnable {

    final CallServiceImpl callService;

    CallServiceImpl$CallTimeoutTask(CallServiceImpl callServiceImpl) {
        this.callService = callServiceImpl;
    }

    @Override
    public void run() {
        Log.e("Call timeout");

        if (callService.signalingAgent.isCalling() && callService.signalingAgent.isWorking()) {
            // 发送取消消息
            callService.signalingAgent.sendTerminate(CubeEngine.getInstance().getSession().getCallPeer().getCubeId());
        }

        UIHandler.runOnUiThreadAsync(new CallServiceImpl$CallTimeoutTask$1(this));

        // 释放计时器
        callService.releaseCallTimer();
    }
}
