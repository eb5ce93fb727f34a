package cube.impl.whiteboard;

import android.os.Bundle;

import org.a.b;
import org.a.c;

class ZoomRatioCallback implements AndroidJavascriptBridge.Callback {
    final WhiteboardView whiteboardView;

    ZoomRatioCallback(WhiteboardView whiteboardView) {
        this.whiteboardView = whiteboardView;
    }

    public void onComplate(c jsJSON, String method, Bundle params) {
        try {
            if (jsJSON.i("ratio")) {
                whiteboardView.ratio = Float.valueOf(Float.valueOf(jsJSON.h("ratio")).floatValue());
            }
        } catch (b e) {
            e.printStackTrace();
        }
    }
}
