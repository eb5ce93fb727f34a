package cube.core;

import cube.utils.Log;

class EngineRoot$7 implements Runnable {
    final EngineRoot engineRoot;
    private final String val$name;
    private final String val$password;

    EngineRoot$7(EngineRoot engineRoot, String name, String password) {
        this.engineRoot = engineRoot;
        this.val$name = name;
        this.val$password = password;
    }

    public void run() {
        Log.i("fldyssp", "register");
        this.engineRoot.signalingAgent.register(this.val$name, this.val$password);
    }
}
