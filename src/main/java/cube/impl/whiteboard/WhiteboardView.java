/*
 * Hosts the whiteboard as a JavaScript page inside a WebView and links it to the native whiteboard
 * service. On creation it registers the Java functions the page may call, then loads the page from
 * the cache directory. If the page is missing or the stored page version is too old, it first
 * extracts the page from a packaged asset. Native commands reach the page either as javascript:
 * URLs or as named bridge requests. Events return through WBListener and ListenerRunnable to the
 * listeners in whiteboardListeners. File sharing chains ShareFileTask, which uploads, to
 * ProcessTask, which polls conversion and ends in onSharingReady.
 */
package cube.impl.whiteboard;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import cube.core.CubeLicense.WbServer;
import cube.impl.net.CubeHttp;
import cube.service.CubeEngine;
import cube.service.whiteboard.SharedFile;
import cube.service.whiteboard.WhiteboardListener;
import cube.utils.CubePreferences;
import cube.utils.Log;
import cube.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class WhiteboardView extends WebView {
    /**
     * This flag is static, so it is shared by every WhiteboardView. Only RegisterStatusFunction
     * sets it.
     */
    static boolean isLogin = false;
    /**
     * Holds the app cache directory and is set in initResource. LoadResourceTask uses it as the
     * folder for the temporary zip and as the unzip target.
     */
    static String SD_PATH = null;
    static String FILE_NAME = "assets.zip";
    private static String WB_LIB_KEY = "whiteboard";
    /**
     * This list is read by each dispatcher on the UI thread. updateWhiteBoardListener replaces its
     * contents.
     */
    List<WhiteboardListener> whiteboardListeners = new ArrayList();
    ProcessTask processTask;
    private WebSettings webSettings = null;
    AndroidJavascriptBridge ajsb = null;
    Context mContext = null;
    String current_user = null;
    String upload_process = CubeHttp.upload_process;
    String convert_process = CubeHttp.convert_process;
    /**
     * Counts polls across every ProcessTask of this view. ProcessTask stops polling once the count
     * reaches 100.
     */
    int queryCount = 0;
    /**
     * Local mirror of the page's sharing state. shareWith and IsSharingCallback set it, and
     * revokeSharing clears it.
     */
    boolean isShareWB = false;
    WhiteboardServiceImpl wb = null;
    String wb_path = "";
    /**
     * Last zoom ratio reported by the page through ZoomRatioCallback. It starts at 1.0.
     */
    Float ratio = Float.valueOf(1.0f);
    /**
     * Set while a drawing tool is active. It keeps touches away from the pinch detector, and
     * unSelect clears it.
     */
    boolean isToolSelected = false;
    /**
     * True from a second finger going down until 100 ms after a finger lifts. Only while it is set
     * does onTouchEvent feed the scale detector.
     */
    boolean isScaleGesture = false;
    Handler handler;
    /**
     * Time in milliseconds of the last zoom command sent. ScaleGestureListener uses it to space
     * out commands.
     */
    long start_time = 0;
    private ScaleGestureDetector mScaleGestureDetector = null;


    /**
     * The user defaults to the session's cube id. Bridge setup has to finish before load(),
     * because the page calls those functions when it starts.
     */
    public WhiteboardView(Context context, WhiteboardServiceImpl wb, WbServer wbserver) {
        super(context);
        this.handler = new ScaleResetHandler(this);
        this.mContext = context;
        this.wb = wb;
        this.mScaleGestureDetector = new ScaleGestureDetector(this.mContext, new ScaleGestureListener(this));
        initWhiteBoard();
        load(this.mContext);
    }

    /**
     * current_user is set before initWhiteBoard, which keeps any non-null config value instead of
     * replacing it with the session id.
     */
    public WhiteboardView(Context context, WhiteboardServiceImpl wb, WbServer wbserver, String config) {
        super(context);
        this.handler = new ScaleResetHandler(this);
        current_user = config;
        this.mContext = context;
        this.wb = wb;
        this.mScaleGestureDetector = new ScaleGestureDetector(this.mContext, new ScaleGestureListener(this));
        initWhiteBoard();
        load(this.mContext);
    }

    /**
     * Copies the packaged whiteboard asset into root, with the asset's lead bytes skipped. Both
     * streams close through try-with-resources even when a read fails.
     */
    final void copyAssetsZipFile(Context context, File root) throws IOException {
        byte[] buffer = new byte[2048];
        try (InputStream is = context.getAssets().open(Utils.findAssetsFile(context, WB_LIB_KEY));
             OutputStream os = new FileOutputStream(root)) {
            // skip the "CUBE" header in front of the zip data
            is.read(new byte["CUBE".getBytes().length], 0, "CUBE".getBytes().length);
            // Copying runs in 2048-byte chunks until read returns 0 or -1, and the output is then
            // flushed.
            while (true) {
                int r = is.read(buffer);
                if (r > 0) {
                    os.write(buffer, 0, r);
                } else {
                    os.flush();
                    return;
                }
            }
        }
    }

    private void initResource(Context context) {
        // The cache directory is both the extraction target and the parent folder of wb_path.
        SD_PATH = context.getCacheDir().getAbsolutePath();
        new LoadResourceTask(this, context).execute(new String[]{SD_PATH});
    }

    /**
     * The order matters. The user must be resolved before any bridge function can report it, and
     * the four functions are registered under the names the page calls.
     */
    private void initWhiteBoard() {
        String user;
        if (this.current_user == null) {
            user = CubeEngine.getInstance().getSession().getCubeId();
        } else {
            user = this.current_user;
        }
        this.current_user = user;
        this.webSettings = getSettings();
        this.webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        this.webSettings.setJavaScriptEnabled(true);
        this.webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        this.webSettings.setAllowFileAccess(true);
        this.webSettings.setSupportZoom(true);
        this.webSettings.setBuiltInZoomControls(true);
        this.webSettings.setDomStorageEnabled(true);
        this.webSettings.setDatabaseEnabled(true);

        this.webSettings.setDisplayZoomControls(false);
        this.webSettings.setPluginState(WebSettings.PluginState.ON);
        setWebViewClient(new PageClient(this));
        setWebChromeClient(new WebChromeClient());
        setHorizontalScrollBarEnabled(false);
        setVerticalScrollBarEnabled(false);
        // The bridge is built around this view, and it is the only path for the require calls and
        // the page's callbacks.
        this.ajsb = new AndroidJavascriptBridge(this);
        this.ajsb.addJavaMethod("configWhiteboard", new ConfigWhiteboardFunction(this));
        this.ajsb.addJavaMethod("registerAccount", new RegisterAccountFunction(this));
        this.ajsb.addJavaMethod("register_Status", new RegisterStatusFunction(this));
        this.ajsb.addJavaMethod("WBListener", new WbListenerFunction(this));
        // The page's debug mode follows the log switch Log.isPrint.
        Bundle bundle = new Bundle();
        bundle.putBoolean("debug", Log.isPrint);
        this.ajsb.require("debug", bundle, null);
    }

    /**
     * Returns true only when the page can be loaded as it is, and in that case loads it. wb_path
     * is set here, before PageClient or LoadResourceTask read it.
     */
    private boolean isInitWhiteBoard(Context context) {
        this.wb_path = context.getCacheDir().getAbsolutePath() + "/assets/whiteboard.html";
        File f = new File(this.wb_path);
        // assets extracted by an older whiteboard version must be extracted again
        if (CubePreferences.getVersionWB() < 11719) {
            Log.i(WhiteboardServiceImpl.class, "update_wb");
            return false;
        }
        // A page that exists but carries a stored version under the limit is never loaded here,
        // because the method has already returned false and load() extracts it again.
        if (f != null && f.exists()) {
            loadUrl("file://" + f.getAbsolutePath());
        }
        return f.exists();
    }

    /**
     * Extraction runs only when isInitWhiteBoard returns false. Otherwise the page is already
     * loading.
     */
    private void load(Context context) {
        if (!isInitWhiteBoard(context)) {
            initResource(context);
        }
    }

    /**
     * fileId is the JSON text of the converted file's "file" object, passed on by ProcessTask.
     */
    final void onSharingReady(String fileId) {
        Bundle bundle = new Bundle();
        bundle.putString("file", fileId);
        this.ajsb.require("onSharingReady", bundle, new SharingReadyCallback(this));
    }

    /**
     * msg is placed inside single quotes in a JavaScript alert call.
     */
    final void tips(String msg) {
        loadUrl("javascript:alert('" + msg + "')");
    }

    protected void adjustSize() {
        loadUrl("javascript:window.app.resize()");
    }

    @Deprecated
    protected void changeSize(int width, int height) {
    }

    protected void cleanup() {
        loadUrl("javascript:window.app.cleanup()");
    }

    protected void erase() {
        loadUrl("javascript:window.app.erase()");
    }

    /**
     * Returns the ratio already stored. The getZoomRatio request's reply updates the field through
     * ZoomRatioCallback.
     */
    protected float getZoomRatio() {
        this.ajsb.require("getZoomRatio", null, new ZoomRatioCallback(this));
        return this.ratio.floatValue();
    }

    /**
     * The page number reaches the page as a quoted string.
     */
    protected void gotoPage(int page) {
        loadUrl("javascript:window.app.gotoPage('" + page + "')");
    }

    /**
     * Returns the current flag. IsSharingCallback applies the page's answer to the flag when the
     * reply comes in.
     */
    protected boolean isSharing() {
        this.ajsb.require("isSharing", null, new IsSharingCallback(this));
        return this.isShareWB;
    }

    protected void nextPage() {
        loadUrl("javascript:window.app.nextPage()");
    }

    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            // Nudges the scroll position down one pixel and restores it at the start of every
            // touch.
            case MotionEvent.ACTION_DOWN:
                int oldY = getScrollY();
                scrollTo(getScrollX(), getScrollY() + 1);
                scrollTo(getScrollX(), oldY);
                break;
            // Only a second finger starts pinch mode. A third finger leaves the flag as it is.
            case MotionEvent.ACTION_POINTER_DOWN:
                if (event.getPointerCount() == 2) {
                    this.isScaleGesture = true;
                    break;
                }
                break;
            // The reset is delayed by 100 ms, so moves that still arrive as the fingers lift keep
            // going to the scale detector.
            case MotionEvent.ACTION_POINTER_UP:
                this.handler.sendEmptyMessageDelayed(1, 100);
                break;
        }
        // Touches reach the WebView when a tool is selected or no pinch is under way. During a
        // pinch they go only to the detector.
        if (this.mScaleGestureDetector == null || this.isToolSelected || !this.isScaleGesture) {
            return super.onTouchEvent(event);
        }
        return this.mScaleGestureDetector.onTouchEvent(event);
    }

    /**
     * WebView.pauseTimers and resumeTimers act on every WebView in the process, not just this one.
     * GONE matches neither branch and changes nothing.
     */
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (visibility == View.VISIBLE) {
            super.onResume();
            super.resumeTimers();
        } else if (View.INVISIBLE == visibility) {
            super.onPause();
            super.pauseTimers();
        }
    }

    protected void prevPage() {
        loadUrl("javascript:window.app.prevPage()");
    }

    /**
     * handwriting is sent to the page under the key "cover". querySharedRecords sends the same
     * fields to a different handler.
     */
    protected void queryRecords(String name, boolean handwriting, long startTime) {
        Bundle bundle = new Bundle();
        bundle.putString("name", name);
        bundle.putBoolean("cover", handwriting);
        bundle.putLong("startTime", startTime);
        this.ajsb.require("queryRecords", bundle, null);
    }

    protected void querySharedRecords(String name, boolean handwriting, long startTime) {
        Bundle bundle = new Bundle();
        bundle.putString("name", name);
        bundle.putBoolean("cover", handwriting);
        bundle.putLong("startTime", startTime);
        this.ajsb.require("querySharedRecords", bundle, null);
    }

    protected void redo() {
        loadUrl("javascript:window.app.redo()");
    }

    /**
     * The flag is cleared at once, without waiting for the page to confirm.
     */
    protected void revokeSharing() {
        loadUrl("javascript:window.app.revokeSharing()");
        this.isShareWB = false;
    }

    protected void saveToServer() {
    }

    /**
     * Ellipse, rectangle and text only set the tool flag, which turns off pinch handling. Of the
     * select methods, only selectPencil also tells the page.
     */
    protected void selectEllipse() {
        this.isToolSelected = true;
    }

    protected void selectPencil() {
        this.isToolSelected = true;
        loadUrl("javascript:window.app.selectPencil()");
    }

    protected void selectRect() {
        this.isToolSelected = true;
    }

    protected void selectText() {
        this.isToolSelected = true;
    }

    /**
     * Colour and weight both go to the page's configLine handler, each carrying only its own key.
     */
    protected void setLineColor(String lineColor) {
        Bundle bundle = new Bundle();
        bundle.putString("color", lineColor);
        this.ajsb.require("configLine", bundle, null);
    }

    protected void setLineWeight(int lineWeight) {
        Bundle bundle = new Bundle();
        bundle.putInt("weight", lineWeight);
        this.ajsb.require("configLine", bundle, null);
    }

    protected void setOffline(boolean offline) {
        loadUrl("javascript:window.app.setOffline(" + offline + ")");
    }

    /**
     * The upload runs off the UI thread. Its result reaches the listeners as onFileProgress or
     * onFailed.
     */
    protected void shareFile(String address) {
        new ShareFileTask(this).execute(new String[]{address, this.current_user});
    }

    protected void shareWith(String targetUser) {
        Bundle bundle = new Bundle();
        bundle.putString("name", targetUser);
        this.ajsb.require("shareWith", bundle, new ShareWithCallback(this));
    }

    protected void unSelect() {
        this.isToolSelected = false;
        loadUrl("javascript:window.app.unselect()");
    }

    protected void undo() {
        loadUrl("javascript:window.app.undo()");
    }

    /**
     * listenerList must not be null. The old listeners are always removed first, so an empty list
     * leaves none registered.
     */
    protected void updateWhiteBoardListener(List<WhiteboardListener> listenerList) {
        this.whiteboardListeners.clear();
        if (listenerList.size() > 0) {
            this.whiteboardListeners.addAll(listenerList);
        }
    }

    /**
     * The ratio travels as a string. Here it is the scale factor from ScaleGestureListener.
     */
    protected void zoom(float ratio) {
        Bundle bundle = new Bundle();
        bundle.putString("ratio", String.valueOf(ratio));
        this.ajsb.require("zoom", bundle, null);
    }

    /**
     * Polls the server after an upload until the file's conversion finishes, fails or the poll
     * limit is reached. It then hands the converted file's JSON to onSharingReady, or on failure
     * reports ProcessFailed to the listeners. params holds the cookie, the original file name and
     * the file size as text.
     */
    static class ProcessTask
            extends AsyncTask<String, Void, String> {
        final WhiteboardView whiteboardView;
        /**
         * Starts at the upload-progress URL and switches to the conversion-progress URL once the
         * server reports converting.
         */
        String http_url;
        /**
         * Built from params[1] and params[2].
         */
        SharedFile sf = null;

        ProcessTask(WhiteboardView whiteboardView) {
            this.whiteboardView = whiteboardView;
            this.http_url = whiteboardView.upload_process;
        }

        /**
         * Returns the first final response, the last one seen when polling stops, or an exception
         * message.
         */
        protected String doInBackground(String... params) {
            this.sf = new SharedFile();
            this.sf.setOriginName(params[1]);
            this.sf.setFileSize(Long.valueOf(params[2]));
            boolean polling = true;
            String response;
            do {
                try {
                    // Each pass adds 1 to the shared count.
                    this.whiteboardView.queryCount = (this.whiteboardView.queryCount + 1);
                    response = CubeHttp.doGet(this.http_url, null,
                            params[0], null);
                    // A null or one-character reply, or a reply with no "data", ends polling at
                    // once. onPostExecute then checks its shape.
                    if (response == null || response.length() <= 1) {
                        return response;
                    }
                    JSONObject json = new JSONObject(response);
                    if (!json.has("data")) {
                        return response;
                    }
                    JSONObject data = json.getJSONObject("data");
                    // converting true keeps polling on the conversion URL. converting false ends
                    // polling only with state 200, and otherwise polling continues.
                    if (data.has("converting")) {
                        if (data.getBoolean("converting")) {
                            // Upload finished, continue polling the conversion progress
                            this.http_url =
                                    this.whiteboardView.convert_process;
                        } else if (data.has("state") && data.getInt("state") == 200) {
                            return response;
                        }
                    }
                    // Polling also stops once "conversion" reaches 8 or more.
                    if (data.has("conversion") && data.getInt("conversion") >= 8) {
                        return response;
                    }
                } catch (Exception e) {
                    // Any exception ends the loop after one more sleep. The message becomes the
                    // response, and since it normally does not start with "{", it is reported as
                    // ProcessFailed.
                    response = e.getMessage();
                    polling = false;
                }
                // Three seconds pass between polls, so 100 polls take about five minutes in total.
                SystemClock.sleep(3000L);
                if (this.whiteboardView.queryCount >= 100) {
                    polling = false;
                }
            } while (polling);
            return response;
        }

        /**
         * A response that does not start with "{" counts as failure. A well-formed response with
         * no data.file does nothing.
         */
        protected void onPostExecute(String response) {
            SystemClock.sleep(500L);
            if ((response == null) ||
                    (!response.startsWith("{"))) {
                if (this.whiteboardView.whiteboardListeners.size() > 0) {
                    for (int i = 0; i < this.whiteboardView.whiteboardListeners.size(); i++)
                        this.whiteboardView.whiteboardListeners.get(i).
                                onFailed(this.whiteboardView.wb, WhiteboardServiceImpl.ProcessFailed);
                }
                return;
            }
            try {
                JSONObject json = new JSONObject(response);
                if (json.has("data")) {
                    json = json.getJSONObject("data");
                    if (json.has("file")) {
                        json = json.getJSONObject("file");
                        this.whiteboardView.onSharingReady(json.toString());
                    }
                }
                return;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Turns pinch gestures into page zoom commands, spaced at least 20 ms apart.
     */
    static class ScaleGestureListener
            implements ScaleGestureDetector.OnScaleGestureListener {
        final WhiteboardView whiteboardView;

        ScaleGestureListener(WhiteboardView whiteboardView) {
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
            // Because false is returned, the detector keeps accumulating from the last handled
            // event, which here is the gesture start. Each zoom call therefore carries the total
            // scale so far: spreading the fingers to 1.5 times their span sends 1.5.
            return false;
        }

        /**
         * Refreshes the stored ratio from the page, then returns true so the detector goes on to
         * report onScale.
         */
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            this.whiteboardView.getZoomRatio();
            return true;
        }

        public void onScaleEnd(ScaleGestureDetector detector) {
        }
    }

    /**
     * Copies the page's isSharing answer into isShareWB. A reply without that key leaves the flag
     * unchanged.
     */
    static class IsSharingCallback
            implements AndroidJavascriptBridge.Callback {
        final WhiteboardView whiteboardView;

        IsSharingCallback(WhiteboardView whiteboardView) {
            this.whiteboardView = whiteboardView;
        }

        public void onComplate(JSONObject result, String name, Bundle bundle) {
            try {
                if (result.has("isSharing")) {
                    if (result.getBoolean("isSharing")) {
                        this.whiteboardView.isShareWB = true;
                        return;
                    }
                    this.whiteboardView.isShareWB = false;
                    return;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Uploads one local file for sharing and then starts a ProcessTask to poll its conversion.
     * params holds the file path and the user name. The result reports only whether the upload was
     * accepted.
     */
    static class ShareFileTask
            extends AsyncTask<String, Void, Boolean> {
        final WhiteboardView whiteboardView;

        ShareFileTask(WhiteboardView whiteboardView) {
            this.whiteboardView = whiteboardView;
        }

        protected Boolean doInBackground(String... params) {
            boolean success = false;
            SharedFile sharedFile = new SharedFile();
            try {
                // The cookie obtained here is sent with the upload and then passed to ProcessTask
                // for its polls.
                String cookie = CubeHttp.updateCookie(this.whiteboardView.upload_process);
                Map<String, String> fields = new HashMap<>();
                fields.put("name", params[1]);
                Map<String, File> files = new HashMap<>();
                String path = params[0];
                File file = new File(path);
                // A missing file skips the upload, and false is returned.
                if (file.exists()) {
                    sharedFile.setOriginName(file.getName());
                    sharedFile.setFileSize(file.length());
                    files.put(file.getName(), file);
                    // The user name goes both as a form field and URL-encoded in the query string.
                    // The file is keyed by its name.
                    success = CubeHttp.post(CubeHttp.host +
                            "sharing/uploadfile?name=" +
                            URLEncoder.encode(params[1], "UTF-8"), fields, files, cookie);
                    if (!success) {
                        return Boolean.FALSE;
                    }
                    // Poll the server until the uploaded file has been converted
                    this.whiteboardView.processTask =
                            new ProcessTask(this.whiteboardView);
                    String[] args =
                            new String[3];
                    args[0] = cookie;
                    args[1] = file.getName();
                    args[2] = (file.length() + "");
                    this.whiteboardView.processTask.execute(args);
                }
            } catch (Exception e) {
                // reported as a failure in onPostExecute
            }
            // true means the upload succeeded and polling has started. Conversion results arrive
            // later through ProcessTask.
            return Boolean.valueOf(success);
        }

        /**
         * Does nothing without listeners. Otherwise true gives onFileProgress and false gives
         * onFailed with UploadFailed.
         */
        protected void onPostExecute(Boolean result) {
            if (this.whiteboardView.whiteboardListeners.size() > 0) {
                if (result.booleanValue()) {
                    for (int i = 0; i < this.whiteboardView.whiteboardListeners.size(); i++)
                        this.whiteboardView.whiteboardListeners.
                                get(i).onFileProgress(this.whiteboardView.wb);
                    return;
                }
                for (int i = 0; i < this.whiteboardView.whiteboardListeners.size(); i++)
                    this.whiteboardView.whiteboardListeners.
                            get(i).onFailed(this.whiteboardView.wb, WhiteboardServiceImpl.UploadFailed);
            }
        }
    }
}
