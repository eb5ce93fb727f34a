package cube.core;

import cube.service.RegistrationListener;
import cube.utils.Log;

class EngineRoot$13 implements Runnable {
    final EngineRoot engineRoot;

    EngineRoot$13(EngineRoot engineRoot) {
        this.engineRoot = engineRoot;
    }

    public void run() {
        Log.i("fldy" + EngineRoot.class, "onRegistrationSucceed:");
        for (int i = 0; i < this.engineRoot.registrationListeners.size(); i++) {
            ((RegistrationListener) this.engineRoot.registrationListeners.get(i)).onRegistrationSucceed(EngineRoot.session);
        }
    }
}
