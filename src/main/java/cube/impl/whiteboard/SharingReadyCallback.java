package cube.impl.whiteboard;

import android.os.Bundle;

import org.a.c;

class SharingReadyCallback implements AndroidJavascriptBridge.Callback {
    final WhiteboardView whiteboardView;

    SharingReadyCallback(WhiteboardView whiteboardView) {
        this.whiteboardView = whiteboardView;
    }

    public void onComplate(c jsJSON, String method, Bundle params) {
    }
}
