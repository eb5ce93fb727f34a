package cube.impl.call;

import cube.service.CubeEngine;

/**
 * 收到 200 OK 连接指令。
 */
class CallServiceImplClosure8 implements Runnable {

    final CallServiceImpl callService;

    CallServiceImplClosure8(CallServiceImpl callServiceImpl) {
        this.callService = callServiceImpl;
    }

    @Override
    public void run() {
        if (callService.callListeners.size() > 0) {
            for (int i = 0; i < callService.callListeners.size(); ++i) {
                callService.callListeners.get(i).onCallConnected(CubeEngine.getInstance().getSession());
            }
        }
    }
}
