package cube.core;

import cube.service.CubeErrorCode;
import cube.service.RegistrationListener;
import cube.utils.Log;

class EngineRoot$14 implements Runnable {
    final EngineRoot engineRoot;

    EngineRoot$14(EngineRoot engineRoot) {
        this.engineRoot = engineRoot;
    }

    public void run() {
        Log.e("fldy" + EngineRoot.class, "onRegistrationFailed:" + CubeErrorCode.NetworkNotReachable);
        for (int i = 0; i < this.engineRoot.registrationListeners.size(); i++) {
            ((RegistrationListener) this.engineRoot.registrationListeners.get(i)).onRegistrationFailed(EngineRoot.session, CubeErrorCode.NetworkNotReachable);
        }
    }
}
