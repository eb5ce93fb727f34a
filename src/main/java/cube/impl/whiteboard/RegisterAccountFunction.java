/*
 * Answers the page's registerAccount request with the account details used to sign in to the
 * whiteboard. The user name doubles as the display name, and the device name is fixed. The bundle
 * goes to the page's registerAccountCallBack and is also returned.
 */
package cube.impl.whiteboard;

import android.os.Build;
import android.os.Bundle;

import java.util.Locale;

import org.json.JSONObject;

class RegisterAccountFunction implements AndroidJavascriptBridge.Function {
    final WhiteboardView whiteboardView;

    RegisterAccountFunction(WhiteboardView whiteboardView) {
        this.whiteboardView = whiteboardView;
    }

    public Object execute(JSONObject param) {
        Bundle bundle = new Bundle();
        bundle.putString("name", whiteboardView.current_user);
        bundle.putString("password", "123456");
        bundle.putString("displayName", whiteboardView.current_user);
        bundle.putString("deviceName", "Android");
        String manufacturer = Build.MANUFACTURER;
        // socketEnabled is false only when the device manufacturer contains "samsung". A null
        // manufacturer counts as enabled.
        if (manufacturer == null || !manufacturer.toLowerCase(new Locale("zh_CN")).contains("samsung")) {
            bundle.putBoolean("socketEnabled", true);
        } else {
            bundle.putBoolean("socketEnabled", false);
        }
        whiteboardView.ajsb.require("registerAccountCallBack", bundle, null);
        return bundle;
    }
}
