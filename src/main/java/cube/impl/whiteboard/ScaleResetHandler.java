/*
 * Receives the delayed message that WhiteboardView.onTouchEvent posts after a finger lifts.
 * Message 1 ends the pinch mode, so later touches go back to normal WebView handling.
 */
package cube.impl.whiteboard;

import android.os.Handler;
import android.os.Message;

class ScaleResetHandler extends Handler {
    final WhiteboardView whiteboardView;

    ScaleResetHandler(WhiteboardView whiteboardView) {
        this.whiteboardView = whiteboardView;
    }

    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
                this.whiteboardView.isScaleGesture = false;
            default:
        }
    }
}
