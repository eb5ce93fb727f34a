package cube.core;

import cube.utils.Log;

class EngineRoot$12 implements Runnable {
    final EngineRoot engineRoot;

    EngineRoot$12(EngineRoot engineRoot) {
        this.engineRoot = engineRoot;
    }

    public void run() {
        Log.w("Sip heartbeat");
    }
}
