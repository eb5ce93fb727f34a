/*
 * Handles the page's register_Status reports by updating the static WhiteboardView.isLogin flag,
 * which every WhiteboardView shares. The state value "OK" is logged as a successful
 * initialisation, and "FAILED" is logged together with its errorCode.
 */
package cube.impl.whiteboard;

import cube.utils.Log;

import org.json.JSONException;
import org.json.JSONObject;

class RegisterStatusFunction implements AndroidJavascriptBridge.Function {
    final WhiteboardView whiteboardView;

    RegisterStatusFunction(WhiteboardView whiteboardView) {
        this.whiteboardView = whiteboardView;
    }

    public Object execute(JSONObject param) {
        String errorCode = null;
        try {
            String status;
            if (param.has("state")) {
                status = param.getString("state");
            } else {
                status = null;
            }
            // "OK" and "PROGRESS" both count as logged in, while "CLEARED" and "FAILED" count as
            // logged out. A missing or unknown state leaves the flag unchanged.
            if ("OK".equals(status)) {
                WhiteboardView.isLogin = true;
                Log.i(WhiteboardServiceImpl.class, "白板初始化成功");
            } else if ("PROGRESS".equals(status)) {
                WhiteboardView.isLogin = true;
            } else if ("CLEARED".equals(status)) {
                WhiteboardView.isLogin = false;
            } else if ("FAILED".equals(status)) {
                // errorCode is optional, and when it is absent the log shows null.
                if (param.has("errorCode")) {
                    errorCode = param.getString("errorCode");
                }
                WhiteboardView.isLogin = false;
                Log.e(WhiteboardServiceImpl.class, "白板errorCode:" + errorCode);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The bridge receives no value back for this function.
        return null;
    }
}
