package cube.core;

import cube.service.RegistrationState;
import cube.utils.Log;
import cube.utils.UIHandler;

class EngineRoot$RegisterTimeoutTask implements Runnable {
    final EngineRoot engineRoot;

    EngineRoot$RegisterTimeoutTask(EngineRoot engineRoot) {
        this.engineRoot = engineRoot;
    }

    public void run() {
        Log.e("Register timeout");
        EngineRoot.session.setRegistrationState(RegistrationState.RegistrationFailed);
        if (this.engineRoot.registrationListeners.size() > 0) {
            if (EngineRoot.autosign) {
                return;
            } else {
                UIHandler.runOnUiThreadAsync(new EngineRoot$RegisterTimeoutTask$1(this));
            }
        }
        this.engineRoot.releaseRegisterTimer();
    }
}
