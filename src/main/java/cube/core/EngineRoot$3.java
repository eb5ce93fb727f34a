package cube.core;

import cube.service.CubeErrorCode;
import cube.service.RegistrationListener;
import cube.service.RegistrationState;
import cube.utils.Log;

class EngineRoot$3 implements Runnable {
    final EngineRoot engineRoot;

    EngineRoot$3(EngineRoot engineRoot) {
        this.engineRoot = engineRoot;
    }

    public void run() {
        EngineRoot.session.setRegistrationState(RegistrationState.RegistrationFailed);
        if (this.engineRoot.registrationListeners.size() > 0) {
            Log.e("fldy" + EngineRoot.class, "onRegistrationFailed:" + CubeErrorCode.InvalidAccount);
            for (int i = 0; i < this.engineRoot.registrationListeners.size(); i++) {
                ((RegistrationListener) this.engineRoot.registrationListeners.get(i)).onRegistrationFailed(EngineRoot.session, CubeErrorCode.InvalidAccount);
            }
        }
    }
}
