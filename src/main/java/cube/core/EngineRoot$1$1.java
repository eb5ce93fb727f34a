package cube.core;

import cube.impl.net.CubeHttpListener;
import cube.utils.Log;

import org.a.b;
import org.a.c;

class EngineRoot$1$1 implements CubeHttpListener {
    final EngineRoot$1 thread;

    EngineRoot$1$1(EngineRoot$1 threadVar) {
        this.thread = threadVar;
    }

    public void onResponseSucceed(String response) {
        String licenseKey = null;
        try {
            c respJson = new c(response);
            int state = respJson.i("state") ? respJson.d("state") : 0;
            Log.i("fldy", "===>:state:" + state + " = appid:" + (respJson.i("appid") ? respJson.h("appid") : null) + " = version:" + (respJson.i("version") ? respJson.h("version") : null));
            if (state == 200) {
                if (respJson.i("license")) {
                    licenseKey = respJson.h("license");
                }
                this.thread.engineRoot.license.updateLicense(EngineRoot.mContext, licenseKey);
            }
        } catch (b e) {
            e.printStackTrace();
        }
    }

    public void onResponseErrored(int errcode) {
        Log.e("fldycube", "checkLicenseUpdate onResponseErrored===>:" + errcode);
    }

    public void onResponseTimeout() {
    }
}
