/*
 * Stores the page's reported zoom ratio, a string parsed to a Float, in WhiteboardView.ratio,
 * where getZoomRatio reads it.
 */
package cube.impl.whiteboard;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

class ZoomRatioCallback implements AndroidJavascriptBridge.Callback {
    final WhiteboardView whiteboardView;

    ZoomRatioCallback(WhiteboardView whiteboardView) {
        this.whiteboardView = whiteboardView;
    }

    public void onComplate(JSONObject jsJSON, String method, Bundle params) {
        try {
            if (jsJSON.has("ratio")) {
                whiteboardView.ratio = Float.valueOf(jsJSON.getString("ratio"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
