/*
 * Entry point for the page's WBListener calls. Each event is queued onto the UI thread for
 * ListenerRunnable to dispatch.
 */
package cube.impl.whiteboard;

import android.app.Activity;

import org.json.JSONObject;

class WbListenerFunction implements AndroidJavascriptBridge.Function {
    final WhiteboardView whiteboardView;

    WbListenerFunction(WhiteboardView whiteboardView) {
        this.whiteboardView = whiteboardView;
    }

    /**
     * whiteboardView.mContext must be an Activity, or the cast throws. The listeners run later on
     * the UI thread, and the bridge gets the constant string below at once.
     */
    public Object execute(JSONObject param) {
        ((Activity) this.whiteboardView.mContext).runOnUiThread(new ListenerRunnable(this, param));
        return "{result:result}";
    }
}
