package cube.core;

class EngineRoot$2 implements Runnable {
    final EngineRoot engineRoot;

    EngineRoot$2(EngineRoot engineRoot) {
        this.engineRoot = engineRoot;
    }

    public void run() {
        if (this.engineRoot.rtcWorker != null) {
            this.engineRoot.rtcWorker.stop();
            this.engineRoot.rtcWorker = null;
        }
    }
}
