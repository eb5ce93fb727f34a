package cube.impl.call;

import cube.service.CubeEngine;
import cube.utils.Log;

class CallServiceImpl$AnswerTimeoutTask implements Runnable {

    final CallServiceImpl callService;

    CallServiceImpl$AnswerTimeoutTask(CallServiceImpl callServiceImpl) {
        this.callService = callServiceImpl;
    }

    @Override
    public void run() {
        Log.e("Answer Call timeout");

        if (callService.signalingAgent.isCalling() && callService.signalingAgent.isWorking()) {
            // 发送取消消息
            callService.signalingAgent.sendTerminate(CubeEngine.getInstance().getSession().getCallPeer().getCubeId());
        }

        // 释放计时器
        callService.releaseAnswerTimer();
    }
}
