/*
 * Reply handler for onSharingReady requests. Their completion is accepted and ignored.
 */
package cube.impl.whiteboard;

import android.os.Bundle;

import org.json.JSONObject;

class SharingReadyCallback implements AndroidJavascriptBridge.Callback {
    final WhiteboardView whiteboardView;

    SharingReadyCallback(WhiteboardView whiteboardView) {
        this.whiteboardView = whiteboardView;
    }

    public void onComplate(JSONObject jsJSON, String method, Bundle params) {
    }
}
