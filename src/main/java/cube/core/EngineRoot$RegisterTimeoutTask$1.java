package cube.core;

import cube.service.CubeErrorCode;
import cube.service.RegistrationListener;
import cube.utils.Log;

class EngineRoot$RegisterTimeoutTask$1 implements Runnable {
    final EngineRoot$RegisterTimeoutTask task;

    EngineRoot$RegisterTimeoutTask$1(EngineRoot$RegisterTimeoutTask registerTimeoutTask) {
        this.task = registerTimeoutTask;
    }

    public void run() {
        Log.e("fldy" + EngineRoot.class, "onRegistrationFailed:" + CubeErrorCode.RegisterTimeout);
        for (int i = 0; i < this.task.engineRoot.registrationListeners.size(); i++) {
            ((RegistrationListener) this.task.engineRoot.registrationListeners.get(i)).onRegistrationFailed(EngineRoot.session, CubeErrorCode.RegisterTimeout);
        }
    }
}
