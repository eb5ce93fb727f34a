/*
 * Rebuilds the whiteboard web assets on a background thread. It copies the packaged asset into a
 * temporary zip in SD_PATH, unzips it there and deletes the zip. On the UI thread it then either
 * loads the resulting page into the WhiteboardView or reports LostAssets to every listener.
 */
package cube.impl.whiteboard;

import android.content.Context;
import android.os.AsyncTask;

import cube.utils.Log;
import cube.utils.ZipUtils;

import java.io.File;

class LoadResourceTask extends AsyncTask<String, Void, File> {
    final WhiteboardView whiteboardView;
    private final Context context;

    LoadResourceTask(WhiteboardView whiteboardView, Context context) {
        this.whiteboardView = whiteboardView;
        this.context = context;
    }

    /**
     * The result is the page file at whiteboardView.wb_path, which isInitWhiteBoard sets before
     * this task starts. A null result means extraction failed or the page file is missing
     * afterwards. Any exception is logged, not thrown.
     */
    protected File doInBackground(String... params) {
        File file = null;
        try {
            // A stale zip from an earlier run is deleted first, so the copy always starts from an
            // empty file.
            File zipFile = new File(WhiteboardView.SD_PATH + File.separator + WhiteboardView.FILE_NAME);
            if (zipFile.exists()) {
                zipFile.delete();
            }
            zipFile.createNewFile();
            this.whiteboardView.copyAssetsZipFile(this.context, zipFile);
            // The archive is unpacked straight into SD_PATH, so wb_path must point at a file that
            // the archive contains under that directory.
            ZipUtils.unZipFile(zipFile, WhiteboardView.SD_PATH);
            zipFile.delete();
            file = new File(this.whiteboardView.wb_path);
        } catch (Exception e) {
            Log.e(WhiteboardServiceImpl.class, "WB_Error:" + e.getMessage());
        }
        if (file == null || !file.exists()) {
            return null;
        }
        return file;
    }

    /**
     * A null or missing root tells every listener onFailed with WhiteboardServiceImpl.LostAssets
     * and shows a JavaScript alert inside the view.
     */
    protected void onPostExecute(File root) {
        if (root == null || !root.exists()) {
            int i;
            if (this.whiteboardView.whiteboardListeners.size() > 0) {
                for (i = 0; i < this.whiteboardView.whiteboardListeners.size(); i++) {
                    this.whiteboardView.whiteboardListeners.get(i).onFailed(this.whiteboardView.wb, WhiteboardServiceImpl.LostAssets);
                }
            }
            this.whiteboardView.tips("libcube-whiteboard.ast not exist! Or init error.");
            return;
        }
        // A successful load ends with PageClient.onPageFinished, which announces onReady to the
        // listeners.
        this.whiteboardView.loadUrl("file://" + root.getAbsolutePath());
    }
}
