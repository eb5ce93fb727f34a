package cube.core;

import cube.service.CubeErrorCode;
import cube.service.RegistrationListener;
import cube.service.RegistrationState;
import cube.utils.Log;

class EngineRoot$5 implements Runnable {
    final EngineRoot engineRoot;
    private final String val$name;

    EngineRoot$5(EngineRoot engineRoot, String name) {
        this.engineRoot = engineRoot;
        this.val$name = name;
    }

    public void run() {
        EngineRoot.session.setRegistrationState(RegistrationState.RegistrationFailed);
        if (this.engineRoot.registrationListeners.size() > 0) {
            EngineRoot.session.setCubeId(this.val$name.toString());
            Log.e("fldy" + EngineRoot.class, "onRegistrationFailed:" + CubeErrorCode.InvalidAccount);
            for (int i = 0; i < this.engineRoot.registrationListeners.size(); i++) {
                ((RegistrationListener) this.engineRoot.registrationListeners.get(i)).onRegistrationFailed(EngineRoot.session, CubeErrorCode.InvalidAccount);
            }
        }
    }
}
