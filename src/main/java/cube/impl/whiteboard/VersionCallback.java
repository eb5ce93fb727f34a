/*
 * Stores the whiteboard page's version in CubePreferences as a plain integer.
 * WhiteboardView.isInitWhiteBoard later compares that integer to decide whether the assets must be
 * extracted again.
 */
package cube.impl.whiteboard;

import android.os.Bundle;

import cube.utils.CubePreferences;
import cube.utils.Log;

import org.json.JSONException;
import org.json.JSONObject;

class VersionCallback implements AndroidJavascriptBridge.Callback {
    final PageClient pageClient;

    VersionCallback(PageClient pageClient) {
        this.pageClient = pageClient;
    }

    public void onComplate(JSONObject jsJSON, String method, Bundle params) {
        try {
            if (jsJSON.has("version")) {
                String result = jsJSON.getString("version");
                if (result != null) {
                    // The dots are removed and the remaining digits parsed, so "1.2.3" is stored
                    // as 123. Only JSONException is caught here.
                    int v = Integer.valueOf(result.replace(".", "")).intValue();
                    CubePreferences.setVersionWB(v);
                    Log.i("fldysss", "version:" + result + "=v:" + v);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
