package cube.core;

import cube.service.CubeErrorCode;
import cube.service.RegistrationListener;
import cube.utils.Log;

class EngineRoot$15 implements Runnable {
    final EngineRoot engineRoot;

    EngineRoot$15(EngineRoot engineRoot) {
        this.engineRoot = engineRoot;
    }

    public void run() {
        Log.e("fldy" + EngineRoot.class, "onRegistrationFailed:" + CubeErrorCode.Unauthorized);
        for (int i = 0; i < this.engineRoot.registrationListeners.size(); i++) {
            ((RegistrationListener) this.engineRoot.registrationListeners.get(i)).onRegistrationFailed(EngineRoot.session, CubeErrorCode.Unauthorized);
        }
    }
}
