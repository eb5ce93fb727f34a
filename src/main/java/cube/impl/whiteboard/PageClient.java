/*
 * Handles page events for the WhiteboardView. After each page load it announces onReady to every
 * listener and asks the page for its version, which VersionCallback stores. Navigation is never
 * left to the WebView. File URLs under the whiteboard asset directory are loaded into this view,
 * and other non-file URLs are passed to an external activity.
 */
package cube.impl.whiteboard;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;


import java.io.File;
import java.io.IOException;

class PageClient extends WebViewClient {
    final WhiteboardView whiteboardView;

    PageClient(WhiteboardView whiteboardView) {
        this.whiteboardView = whiteboardView;
    }

    /**
     * onReady goes out to the listeners before the version request, so they may issue commands
     * while the stored version is still the old one.
     */
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        if (this.whiteboardView.whiteboardListeners.size() > 0) {
            int i = 0;
            while (i < this.whiteboardView.whiteboardListeners.size()) {
                this.whiteboardView.whiteboardListeners.get(i).onReady(this.whiteboardView.wb);
                i++;
            }
        }
        // VersionCallback writes the reply into CubePreferences, and
        // WhiteboardView.isInitWhiteBoard compares that value on a later start.
        whiteboardView.ajsb.require("version", null, new VersionCallback(this));

    }

    /**
     * This method always returns true. A file URL outside the whiteboard directory is therefore
     * neither loaded here nor opened elsewhere.
     */
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (isWhiteboardPage(url)) {
            view.loadUrl(url);
            return true;
        }
        Uri uri = Uri.parse(url);
        // URLs with no scheme are dropped as well. If no app can handle the intent, the error is
        // only printed.
        if (uri.getScheme() != null && !"file".equalsIgnoreCase(uri.getScheme())) {
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                view.getContext().startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    /**
     * Compares canonical paths, which resolves ".." and symbolic links. Appending the separator
     * stops a sibling folder from matching: with base /c/assets, /c/assets/whiteboard.html passes
     * but /c/assets2/x fails.
     */
    private boolean isWhiteboardPage(String url) {
        Uri uri = Uri.parse(url);
        if (!"file".equalsIgnoreCase(uri.getScheme()) || uri.getPath() == null) {
            return false;
        }
        // The directory that holds wb_path is the root. While wb_path is still "", getParentFile()
        // returns null and every URL is rejected.
        File dir = new File(this.whiteboardView.wb_path).getParentFile();
        if (dir == null) {
            return false;
        }
        try {
            String base = dir.getCanonicalPath();
            String path = new File(uri.getPath()).getCanonicalPath();
            return path.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }
}
