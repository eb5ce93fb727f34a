package cube.impl.whiteboard;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

class WhiteboardViewClosure8
        implements AndroidJavascriptBridge.Callback {
    final WhiteboardView whiteboardView;

    WhiteboardViewClosure8(WhiteboardView whiteboardView) {
        this.whiteboardView = whiteboardView;
    }

    public void onComplate(JSONObject result, String name, Bundle bundle) {
        try {
            if (result.has("isSharing")) {
                if (result.getBoolean("isSharing")) {
                    this.whiteboardView.isShareWB = true;
                    return;
                }
                this.whiteboardView.isShareWB = false;
                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
