package cube.core;

class EngineRoot$17 implements Runnable {
    final EngineRoot engineRoot;

    EngineRoot$17(EngineRoot engineRoot) {
        this.engineRoot = engineRoot;
    }

    public void run() {
        if (this.engineRoot.rtcWorker != null) {
            this.engineRoot.rtcWorker.start(EngineRoot.mContext, this.engineRoot.config.isHardwareDecoding());
        }
    }
}
