package cube.core;

import cube.service.RegistrationListener;

class EngineRoot$8 implements Runnable {
    final EngineRoot engineRoot;

    EngineRoot$8(EngineRoot engineRoot) {
        this.engineRoot = engineRoot;
    }

    public void run() {
        for (int i = 0; i < this.engineRoot.registrationListeners.size(); i++) {
            ((RegistrationListener) this.engineRoot.registrationListeners.get(i)).onRegistrationSucceed(EngineRoot.session);
        }
    }
}
