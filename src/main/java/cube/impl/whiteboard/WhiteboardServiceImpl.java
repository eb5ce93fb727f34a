/*
 * Keeps at most one whiteboard view at a time and a list of listeners, and forwards most drawing,
 * paging, sharing and record calls to that view. The listeners live here, not in the view, so they
 * survive when the view is replaced. Each createView builds a fresh view with the stored server
 * settings and hands it the current list. Adding a new listener or removing one re-sends the whole
 * list whenever a view exists. Before the first createView and after destoryView the view is null:
 * forwarding calls then do nothing, and getters return fallbacks (zoom 1, not sharing).
 */
package cube.impl.whiteboard;

import android.content.Context;
import android.view.ViewGroup;

import cube.core.CubeLicense;
import cube.service.whiteboard.WhiteboardListener;
import cube.service.whiteboard.WhiteboardService;

import java.util.ArrayList;
import java.util.List;

public class WhiteboardServiceImpl implements WhiteboardService {

    /**
     * Owned by this service and passed to the view on each update; it never holds null or the same
     * listener twice.
     */
    private List<WhiteboardListener> whiteboardListeners;

    private WhiteboardView view = null;

    /**
     * Server settings from the license, given to every view this service creates.
     */
    private CubeLicense.WbServer wbServer = null;

    public final static int LostAssets = 820;
    public final static int ProcessFailed = 825;
    public final static int UploadFailed = 823;

    public WhiteboardServiceImpl(CubeLicense.WbServer server) {
        whiteboardListeners = new ArrayList<>();
        this.wbServer = server;
    }

    @Override
    public void addWhiteboardListener(WhiteboardListener listener) {
        if (null != listener) {
            // A listener that is already registered is skipped, so the list holds each listener at
            // most once.
            if (!whiteboardListeners.contains(listener)) {
                whiteboardListeners.add(listener);
                if (null != view) {
                    view.updateWhiteBoardListener(whiteboardListeners);
                }
            }
        }
    }

    @Override
    public void cleanup() {
        if (null != view) {
            view.cleanup();
        }
    }

    @Override
    public WhiteboardView createView(Context context) {
        // The previous view is only detached from its parent so the new one replaces it on screen;
        // it is not destroyed here, just dropped.
        if (null != view) {
            ViewGroup vg = (ViewGroup) view.getParent();
            if (null != vg) {
                vg.removeView(view);
            }
        }

        view = new WhiteboardView(context, this, wbServer);

        // Listeners registered before any view existed, or before this replacement, are handed to
        // the new view here.
        if (whiteboardListeners.size() > 0) {
            view.updateWhiteBoardListener(whiteboardListeners);
        }
        return view;
    }

    /**
     * Same replacement steps as the other overload, except the new view is also given filePath.
     */
    @Override
    public WhiteboardView createView(Context context, String filePath) {
        if (null != view) {
            ViewGroup vg = (ViewGroup) view.getParent();
            if (null != vg) {
                vg.removeView(view);
            }
        }

        view = new WhiteboardView(context, this, wbServer, filePath);

        if (whiteboardListeners.size() > 0) {
            view.updateWhiteBoardListener(whiteboardListeners);
        }

        return view;
    }

    @Override
    public void destoryView() {
        // The list is cleared first and the empty list is pushed to the view, so the view no
        // longer reaches any listener while it is torn down. Callers must register again after a
        // later createView.
        whiteboardListeners.clear();

        if (null != view) {
            view.updateWhiteBoardListener(whiteboardListeners);
            ViewGroup vg = (ViewGroup) view.getParent();
            if (null != vg) {
                vg.removeView(view);
            }
            // The view is emptied with a blank page before it is destroyed. The reference is then
            // dropped, so later forwarding calls become no-ops.
            view.loadUrl("about:blank");
            view.destroy();
        }

        view = null;
    }

    @Override
    public void erase() {
        if (null != view) {
            view.erase();
        }
    }

    @Override
    public WhiteboardView getView() {
        return view;
    }

    @Override
    public Float getZoomRatio() {
        // With no view the ratio falls back to 1, meaning no zoom.
        return (null != view) ? view.getZoomRatio() : 1f;
    }

    @Override
    public void gotoPage(int page) {
        if (null != view) {
            view.gotoPage(page);
        }
    }

    @Override
    public boolean isSharing() {
        // Without a view nothing can be shared, so this reports false.
        return (null != view) ? view.isSharing() : false;
    }

    @Override
    public void nextPage() {
        if (null != view) {
            view.nextPage();
        }
    }

    @Override
    public void prevPage() {
        if (null != view) {
            view.prevPage();
        }
    }

    @Override
    public void queryRecords(String group, boolean shared, long timestamp) {
        if (null != view) {
            view.queryRecords(group, shared, timestamp);
        }
    }

    @Override
    public void querySharedRecords(String group, boolean shared, long timestamp) {
        if (null != view) {
            view.querySharedRecords(group, shared, timestamp);
        }
    }

    @Override
    public void redo() {
        if (null != view) {
            view.redo();
        }
    }

    @Override
    public void removeWhiteboardListener(WhiteboardListener listener) {
        if (null != listener) {
            // Removing a listener that is not in the list changes nothing, but the view is still
            // sent the list again.
            whiteboardListeners.remove(listener);
            if (null != view) {
                view.updateWhiteBoardListener(whiteboardListeners);
            }
        }
    }

    @Override
    public void revokeSharing() {
        if (null != view) {
            view.revokeSharing();
        }
    }

    @Override
    public void saveToServer() {
        if (null != view) {
            view.saveToServer();
        }
    }

    @Override
    public void selectEllipse() {
    }

    @Override
    public void selectPencil() {
        if (null != view) {
            view.selectPencil();
        }
    }

    @Override
    public void selectRect() {
    }

    @Override
    public void selectText() {
    }

    @Override
    public void setLineColor(String rgba) {
        if (null != view) {
            view.setLineColor(rgba);
        }
    }

    @Override
    public void setLineWeight(int weight) {
        if (null != view) {
            view.setLineWeight(weight);
        }
    }

    @Override
    public void setOffline(boolean offline) {
        if (null != view) {
            view.setOffline(offline);
        }
    }

    @Override
    public void shareFile(String filePath) {
        if (null != view) {
            view.shareFile(filePath);
        }
    }

    @Override
    public void shareWith(String user) {
        if (null != view) {
            view.shareWith(user);
        }
    }

    @Override
    public void unSelect() {
        if (null != view) {
            view.unSelect();
        }
    }

    @Override
    public void undo() {
        if (null != view) {
            view.undo();
        }
    }

    @Override
    public void zoom(float ratio) {
        // The ratio is passed through unchanged; no range check happens here.
        if (null != view) {
            view.zoom(ratio);
        }
    }
}
