package cube.impl.call;

import cube.impl.conference.ConferenceServiceImpl;
import cube.impl.message.FileTransferUtils;
import cube.service.CubeEngine;
import cube.utils.Log;

/**
 * 收到 Bye 或发出 Bye、或因异常断开通话。
 */
class CallServiceImplClosure9 implements Runnable {

    final CallServiceImpl callService;

    private final String calleeNumber;

    CallServiceImplClosure9(CallServiceImpl callServiceImpl, String calleeNumber) {
        this.callService = callServiceImpl;

        this.calleeNumber = calleeNumber;
    }

    @Override
    public void run() {
        callService.rtcWorker.stopTask();

        callService.releaseCallTimer();
        callService.releaseAnswerTimer();
        callService.releaseTerminateTimer();

        if (callService.callListeners.size() > 0) {
            // 结束本地传输
            FileTransferUtils.recover();

            for (int i = 0; i < callService.callListeners.size(); ++i) {
                callService.callListeners.get(i).onCallEnded(CubeEngine.getInstance().getSession());
            }
        }

        //判断如果为会议的话 则退出
        if (CubeEngine.getInstance().getSession().isConference()) {
            Log.i("fldyc","quit");
            callService.rtcWorker.enableCapturedCamera(false,0);

            ((ConferenceServiceImpl) CubeEngine.getInstance().getConferenceService()).quit(calleeNumber);
        }

        callService.reSetCallStatus();
    }
}
