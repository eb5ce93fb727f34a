package cube.impl.whiteboard;

import android.view.ScaleGestureDetector;

class WhiteboardView$ScaleGestureListener
        implements ScaleGestureDetector.OnScaleGestureListener {
    final WhiteboardView whiteboardView;

    WhiteboardView$ScaleGestureListener(WhiteboardView whiteboardView) {
        this.whiteboardView = whiteboardView;
    }

    public boolean onScale(ScaleGestureDetector detector) {
        // Throttle zoom updates to at most one every 20 ms
        if (System.currentTimeMillis() -
                this.whiteboardView.start_time > 20L) {
            float scaleFactor = detector.getScaleFactor();
            this.whiteboardView.zoom(scaleFactor);
            this.whiteboardView.start_time =
                    System.currentTimeMillis();
        }
        return false;
    }

    public boolean onScaleBegin(ScaleGestureDetector detector) {
        this.whiteboardView.getZoomRatio();
        return true;
    }

    public void onScaleEnd(ScaleGestureDetector detector) {
    }
}
