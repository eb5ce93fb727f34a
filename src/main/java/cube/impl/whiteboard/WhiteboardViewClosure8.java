package cube.impl.whiteboard;

import android.os.Bundle;

import org.a.b;
import org.a.c;

class WhiteboardViewClosure8
        implements AndroidJavascriptBridge.Callback {
    final WhiteboardView whiteboardView;

    WhiteboardViewClosure8(WhiteboardView whiteboardView) {
        this.whiteboardView = whiteboardView;
    }

    public void onComplate(c result, String name, Bundle bundle) {
        try {
            if (result.i("isSharing")) {
                if (result.b("isSharing")) {
                    this.whiteboardView.isShareWB = true;
                    return;
                }
                this.whiteboardView.isShareWB = false;
                return;
            }
        } catch (b e) {
            e.printStackTrace();
        }
    }
}
