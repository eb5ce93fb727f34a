package cube.impl.call;

import cube.impl.signaling.SignalingMessage;
import cube.impl.signaling.SignalingWorker;
import cube.service.CubeEngine;
import cube.service.CubeErrorCode;
import cube.service.call.CallDirection;
import cube.utils.Log;

/**
 * 新呼叫。
 */
class CallServiceImplClosure6 implements Runnable {

    final CallServiceImpl callService;

    private final CallDirection direction;

    private final String calleeNumber;

    private final String sdp;

    private final SignalingWorker worker;

    CallServiceImplClosure6(CallServiceImpl callServiceImpl, CallDirection direction, String calleeNumber, String sdp, SignalingWorker worker) {
        this.callService = callServiceImpl;

        this.direction = direction;
        this.calleeNumber = calleeNumber;
        this.sdp = sdp;
        this.worker = worker;
    }

    @Override
    public void run() {
        if (this.direction == CallDirection.Incoming) { // 来电
            // 判断是否多通道问题
            if (CubeEngine.getInstance().getSession().isCalling()) {
                Log.e("New inviting event reviced in calling");
                if (callService.callListeners.size() > 0) {
                    for (int i = 0; i < callService.callListeners.size(); ++i) {
                        callService.callListeners.get(i).onCallFailed(CubeEngine.getInstance().getSession(), CubeErrorCode.DuplicationException);
                    }
                }
                return;
            }

            // 标识激活态，防止多路并发
            CubeEngine.getInstance().getSession().updateCalling(true);
            // 设置来电方向
            CubeEngine.getInstance().getSession().setCallDirection(this.direction);
            // 设置call话务的起始方
            CubeEngine.getInstance().getSession().setInitiated(false);
            // 设置 peer
            CubeEngine.getInstance().getSession().getCallPeer().setCubeId(this.calleeNumber.toString());
            //判断是否为会议呼叫

            if(calleeNumber != null && calleeNumber.length()==4){
               CubeEngine.getInstance().getSession().setConference(true);
            }else{
               CubeEngine.getInstance().getSession().setConference(false);
            }

            if (sdp == null) {
                if (callService.callListeners.size() > 0) {
                    for (int i = 0; i < callService.callListeners.size(); ++i) {
                        callService.callListeners.get(i).onCallFailed(CubeEngine.getInstance().getSession(), CubeErrorCode.WorkerStateException);
                    }
                }

                this.worker.sendTerminate(this.calleeNumber);
                return;
            }

            // 判断对方设备是否支持视频
            boolean hasVideo = callService.checkVideoEnabled(this.sdp);
            CubeEngine.getInstance().getSession().getCallPeer().setVideoEnabled(hasVideo);
        }
        else if (this.direction == CallDirection.Outgoing) { // 去电
            // 标识激活态，防止多路并发
            CubeEngine.getInstance().getSession().updateCalling(true);

            // 设置呼叫方向
            CubeEngine.getInstance().getSession().setCallDirection(this.direction);

            // 设置call话务的起始方
            CubeEngine.getInstance().getSession().setInitiated(true);
        }
        else {
            Log.e("Call direction error!");
        }

        callService.rtcWorker.receiveSignalingMessage(new SignalingMessage("invite", this.calleeNumber, this.sdp));

        // 设置视频开关状态
        boolean videoEnabled = (this.direction == CallDirection.Outgoing) ?
                CubeEngine.getInstance().getSession().getVideoEnabled() : CubeEngine.getInstance().getSession().getCallPeer().getVideoEnabled();
        CubeEngine.getInstance().getSession().setVideoEnabled(videoEnabled);

        if (callService.callListeners.size() > 0) {
            for (int i = 0; i < callService.callListeners.size(); ++i) {
                callService.callListeners.get(i).onNewCall(this.direction, CubeEngine.getInstance().getSession());
            }
        }
    }
}
