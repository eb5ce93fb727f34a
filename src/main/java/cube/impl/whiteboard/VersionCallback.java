package cube.impl.whiteboard;

import android.os.Bundle;

import cube.utils.CubePreferences;
import cube.utils.Log;

import org.a.b;
import org.a.c;

class VersionCallback implements AndroidJavascriptBridge.Callback {
    final PageClient pageClient;

    VersionCallback(PageClient pageClient) {
        this.pageClient = pageClient;
    }

    public void onComplate(c jsJSON, String method, Bundle params) {
        try {
            if (jsJSON.i("version")) {
                String result = jsJSON.h("version");
                if (result != null) {
                    int v = Integer.valueOf(result.replace(".", "")).intValue();
                    CubePreferences.setVersionWB(v);
                    Log.i("fldysss", "version:" + result + "=v:" + v);
                }
            }
        } catch (b e) {
            e.printStackTrace();
        }
    }
}
