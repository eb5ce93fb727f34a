package cube.core;

import cube.impl.net.CubeHttp;
import cube.utils.Log;

import java.util.HashMap;
import java.util.Map;

class EngineRoot$1 extends Thread {
    final EngineRoot engineRoot;

    EngineRoot$1(EngineRoot engineRoot) {
        this.engineRoot = engineRoot;
    }

    public void run() {
        Map<String, String> data = new HashMap<>();
        data.put("version", this.engineRoot.license.getVersion());
        data.put("appkey", this.engineRoot.license.getAppKey());
        data.put("appid", this.engineRoot.license.getAppId());
        Log.i("fldycube", "appid:" + this.engineRoot.license.getAppId() + " = version:" + this.engineRoot.license.getVersion());
        try {
            CubeHttp.doGet("https://license.vendor.example/auth/license", data, null, new EngineRoot$1$1(this));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
