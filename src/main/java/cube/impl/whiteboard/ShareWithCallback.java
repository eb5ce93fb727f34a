/*
 * Marks the view as sharing once the page finishes a shareWith request, without looking at the
 * reply.
 */
package cube.impl.whiteboard;

import android.os.Bundle;

import org.json.JSONObject;

class ShareWithCallback implements AndroidJavascriptBridge.Callback {
    final WhiteboardView whiteboardView;

    ShareWithCallback(WhiteboardView whiteboardView) {
        this.whiteboardView = whiteboardView;
    }

    public void onComplate(JSONObject jsJSON, String method, Bundle params) {
        this.whiteboardView.isShareWB = true;
    }
}
