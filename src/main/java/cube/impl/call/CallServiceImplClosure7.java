package cube.impl.call;

import cube.impl.signaling.SignalingMessage;
import cube.service.CubeEngine;

/**
 * 收到 180 响铃指令。
 */
class CallServiceImplClosure7 implements Runnable {

    final CallServiceImpl callService;

    private final String calleeNumber;

    CallServiceImplClosure7(CallServiceImpl callServiceImpl, String calleeNumber) {
        this.callService = callServiceImpl;

        this.calleeNumber = calleeNumber;
    }

    @Override
    public void run() {
        callService.rtcWorker.receiveSignalingMessage(new SignalingMessage("ringing", this.calleeNumber));

        if (callService.callListeners.size() > 0) {
            for (int i = 0; i < callService.callListeners.size(); ++i) {
                callService.callListeners.get(i).onCallRinging(CubeEngine.getInstance().getSession());
            }
        }
    }
}
