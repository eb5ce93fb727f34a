/*
 * Answers the page's configWhiteboard request: it sends the current user name and the whiteboard
 * server host and port, read from CubeHttp, back into the page and also returns the same values.
 */
package cube.impl.whiteboard;

import android.os.Bundle;

import cube.impl.net.CubeHttp;

import org.json.JSONObject;

class ConfigWhiteboardFunction implements AndroidJavascriptBridge.Function {
    final WhiteboardView whiteboardView;

    ConfigWhiteboardFunction(WhiteboardView whiteboardView) {
        this.whiteboardView = whiteboardView;
    }

    /**
     * The incoming param is not read. The bundle goes to the page's configWhiteboardCallBack
     * handler without a reply callback, and the same bundle is returned to the bridge.
     */
    public Object execute(JSONObject param) {
        Bundle bundle = new Bundle();
        bundle.putString("name", whiteboardView.current_user);
        bundle.putString("host", CubeHttp.getWbServer());
        bundle.putInt("port", CubeHttp.getWbPort());
        whiteboardView.ajsb.require("configWhiteboardCallBack", bundle, null);
        return bundle;
    }
}
