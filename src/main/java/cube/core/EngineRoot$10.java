package cube.core;

class EngineRoot$10 implements Runnable {
    final EngineRoot engineRoot;
    private final String val$name;
    private final String val$password;

    EngineRoot$10(EngineRoot engineRoot, String name, String password) {
        this.engineRoot = engineRoot;
        this.val$name = name;
        this.val$password = password;
    }

    public void run() {
        this.engineRoot.signalingAgent.register(this.val$name, this.val$password);
    }
}
