package cube.impl.whiteboard;

import android.app.Activity;

import org.a.c;

class WbListenerFunction implements AndroidJavascriptBridge.Function {
    final WhiteboardView whiteboardView;

    WbListenerFunction(WhiteboardView whiteboardView) {
        this.whiteboardView = whiteboardView;
    }

    public Object execute(c param) {
        ((Activity) this.whiteboardView.mContext).runOnUiThread(new ListenerRunnable(this, param));
        return "{result:result}";
    }
}
