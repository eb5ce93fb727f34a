/*
 * Connects Java with the whiteboard page in a WebView, in both directions. The constructor exposes
 * this object to the page under NAME. When the page calls call, the handler registered under that
 * name with addJavaMethod runs. require builds a window.app script call, runs it on the main
 * thread and passes the returned value, parsed as JSON, to the Callback.
 */
package cube.impl.whiteboard;

import android.os.Bundle;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;

import cube.utils.Log;
import cube.utils.UIHandler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Java 与白板页面 JavaScript 之间的调用桥。
 * Java 调用页面：window.app.method(参数 JSON)，页面的返回值交给 Callback；
 * 页面调用 Java：AndroidJavascriptBridge.call(method, 参数 JSON)，返回 Function 的结果。
 */
public class AndroidJavascriptBridge {

    public static final String NAME = "AndroidJavascriptBridge";

    public interface Function {
        Object execute(JSONObject param);
    }

    public interface Callback {
        void onComplate(JSONObject result, String method, Bundle params);
    }

    private final WhiteboardView view;

    /**
     * Concurrent map because call runs on the WebView's bridge thread, while handlers may be added
     * from other threads.
     */
    private final Map<String, Function> functions = new ConcurrentHashMap<>();

    public AndroidJavascriptBridge(WhiteboardView view) {
        this.view = view;
        view.addJavascriptInterface(this, NAME);
    }

    public void addJavaMethod(String name, Function function) {
        functions.put(name, function);
    }

    /** Called by the page on the WebView's bridge thread. */
    @JavascriptInterface
    public String call(String method, String params) {
        Function function = functions.get(method);
        if (null == function) {
            Log.w(AndroidJavascriptBridge.class, "No java method: " + method);
            return null;
        }
        try {
            // A null params string becomes an empty object. A Bundle result is serialized to JSON,
            // any other result through toString, and null stays null. Malformed params JSON makes
            // the call return null.
            Object result = function.execute(new JSONObject(null == params ? "{}" : params));
            if (result instanceof Bundle) {
                return toJSON((Bundle) result);
            }
            return (null == result) ? null : result.toString();
        } catch (JSONException e) {
            Log.e(AndroidJavascriptBridge.class, method + ": " + e.getMessage());
            return null;
        }
    }

    public void require(final String method, final Bundle params, final Callback callback) {
        // For method "draw" with a Bundle holding x=1, the script is window.app.draw({"x":1}). A
        // null Bundle calls the function with no arguments.
        final String script = "window.app." + method + "(" + ((null == params) ? "" : toJSON(params)) + ")";
        final ValueCallback<String> answer = (null == callback) ? null : new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                JSONObject result;
                try {
                    // A value that does not parse as a JSON object, such as "null" when the
                    // function returns nothing, reaches the callback as an empty JSONObject.
                    result = new JSONObject(value);
                } catch (JSONException e) {
                    result = new JSONObject();
                }
                callback.onComplate(result, method, params);
            }
        };
        Runnable task = new Runnable() {
            @Override
            public void run() {
                view.evaluateJavascript(script, answer);
            }
        };
        // evaluateJavascript must run on the main thread. Calls already on it run at once; calls
        // from other threads are posted.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            UIHandler.runOnUiThreadAsync(task);
        }
    }

    private static String toJSON(Bundle bundle) {
        JSONObject json = new JSONObject();
        for (String key : bundle.keySet()) {
            try {
                // Values are put as they are. A value JSONObject rejects is logged and skipped, so
                // the other keys still serialize.
                json.put(key, bundle.get(key));
            } catch (JSONException e) {
                Log.e(AndroidJavascriptBridge.class, key + ": " + e.getMessage());
            }
        }
        return json.toString();
    }
}
