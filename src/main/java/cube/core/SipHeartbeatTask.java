/*
 * Runnable heartbeat task holding an EngineRoot; each run only writes a warning log.
 */
package cube.core;

import cube.utils.Log;

class SipHeartbeatTask implements Runnable {
    final EngineRoot engineRoot;

    SipHeartbeatTask(EngineRoot engineRoot) {
        this.engineRoot = engineRoot;
    }

    public void run() {
        Log.w("Sip heartbeat");
    }
}
