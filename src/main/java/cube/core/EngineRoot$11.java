package cube.core;

import cube.service.RegistrationListener;

class EngineRoot$11 implements Runnable {
    final EngineRoot engineRoot;

    EngineRoot$11(EngineRoot engineRoot) {
        this.engineRoot = engineRoot;
    }

    public void run() {
        for (int i = 0; i < this.engineRoot.registrationListeners.size(); i++) {
            ((RegistrationListener) this.engineRoot.registrationListeners.get(i)).onRegistrationProgress(EngineRoot.session);
        }
    }
}
