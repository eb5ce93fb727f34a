/*
 * Delivers one event reported by the whiteboard page to every registered WhiteboardListener, on
 * the UI thread. The incoming JSON object is checked for event keys in a fixed order, and only the
 * first key found is dispatched. Its payload becomes a Slide, a list of file ids, a SharedFile, an
 * error code or nothing. Each listener receives the owning whiteboard service together with that
 * payload, taken from the WhiteboardView reached through the WbListenerFunction.
 */
package cube.impl.whiteboard;

import cube.service.whiteboard.SharedFile;
import cube.service.whiteboard.Slide;
import cube.utils.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ListenerRunnable implements Runnable {
    final WbListenerFunction function;
    private final JSONObject jsJSON;

    ListenerRunnable(WbListenerFunction function, JSONObject jsJSON) {
        this.function = function;
        this.jsJSON = jsJSON;
    }

    /**
     * The branch order decides which event wins. For example, an object holding both "onSlide" and
     * "onFailed" dispatches only onSlide. An object with none of the keys does nothing.
     */
    public void run() {
        // Each branch reuses this counter. The loops re-read size() on every pass, so a listener
        // added during dispatch is also called.
        int index = 0;
        if (jsJSON.has("onSlide")) {
            try {
                JSONObject jsSlide = jsJSON.getJSONObject("onSlide");
                // The payload is read before this check, so a malformed "onSlide" value raises
                // JSONException even when no listener is registered.
                if (function.whiteboardView.whiteboardListeners.size() > 0) {
                    String docName;
                    int currentPage;
                    int numPages;
                    String from;
                    String group;
                    // Missing fields fall back to null for strings and 0 for page numbers. For
                    // example, {"docName":"a"} becomes a Slide of ("a", 0, 0, null, null).
                    if (jsSlide.has("docName")) {
                        docName = jsSlide.getString("docName");
                    } else {
                        docName = null;
                    }
                    if (jsSlide.has("currentPage")) {
                        currentPage = jsSlide.getInt("currentPage");
                    } else {
                        currentPage = 0;
                    }
                    if (jsSlide.has("numPages")) {
                        numPages = jsSlide.getInt("numPages");
                    } else {
                        numPages = 0;
                    }
                    if (jsSlide.has("from")) {
                        from = jsSlide.getString("from");
                    } else {
                        from = null;
                    }
                    if (jsSlide.has("group")) {
                        group = jsSlide.getString("group");
                    } else {
                        group = null;
                    }
                    // One Slide instance is built and handed to every listener.
                    Slide slide = new Slide(docName, currentPage, numPages, from, group);
                    while (index < function.whiteboardView.whiteboardListeners.size()) {
                        function.whiteboardView.whiteboardListeners.get(index).onSlide(function.whiteboardView.wb, slide);
                        index++;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (jsJSON.has("onShared")) {
            try {
                JSONArray onShared = jsJSON.getJSONArray("onShared");
                if (function.whiteboardView.whiteboardListeners.size() > 0) {
                    // All entries are read with getString before any listener runs. A bad element
                    // therefore aborts the whole event, and no listener is called.
                    List<String> fileIds = new ArrayList();
                    int len = onShared.length();
                    for (int i = 0; i < len; i++) {
                        fileIds.add(onShared.getString(i));
                    }
                    // The same list object is passed to every listener, so a change made by one
                    // listener is seen by the listeners after it.
                    while (index < function.whiteboardView.whiteboardListeners.size()) {
                        function.whiteboardView.whiteboardListeners.get(index).onShared(function.whiteboardView.wb, fileIds);
                        index++;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (jsJSON.has("onFileShared")) {
            try {
                // Unlike the other branches, the payload is only parsed when at least one listener
                // exists.
                if (function.whiteboardView.whiteboardListeners.size() > 0) {
                    JSONObject onFileShared = jsJSON.getJSONObject("onFileShared");
                    // Any field missing from the JSON is left at whatever SharedFile holds by
                    // default.
                    SharedFile file = new SharedFile();
                    if (onFileShared.has("alias")) {
                        file.setAliasName(onFileShared.getString("alias"));
                    }
                    if (onFileShared.has("origin")) {
                        file.setOriginName(onFileShared.getString("origin"));
                    }
                    if (onFileShared.has("size")) {
                        file.setFileSize(onFileShared.getLong("size"));
                    }
                    while (index < function.whiteboardView.whiteboardListeners.size()) {
                        function.whiteboardView.whiteboardListeners.get(index).onFileShared(function.whiteboardView.wb, file);
                        index++;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (jsJSON.has("onFailed")) {
            try {
                // The code is read from the top-level object under "errorCode", not from the
                // "onFailed" value. If it is missing, JSONException skips both the listeners and
                // the log line.
                int errorCode = jsJSON.getInt("errorCode");
                if (function.whiteboardView.whiteboardListeners.size() > 0) {
                    while (index < function.whiteboardView.whiteboardListeners.size()) {
                        function.whiteboardView.whiteboardListeners.get(index).onFailed(function.whiteboardView.wb, errorCode);
                        index++;
                    }
                }
                // The error is logged whether or not any listener is registered.
                Log.e(WhiteboardServiceImpl.class, "白板错误：" + errorCode);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (jsJSON.has("onRevoked")) {
            if (function.whiteboardView.whiteboardListeners.size() > 0) {
                while (index < function.whiteboardView.whiteboardListeners.size()) {
                    function.whiteboardView.whiteboardListeners.get(index).onRevoked(function.whiteboardView.wb);
                    index++;
                }
            }
        } else if (jsJSON.has("onCleanup") && function.whiteboardView.whiteboardListeners.size() > 0) {
            while (index < function.whiteboardView.whiteboardListeners.size()) {
                function.whiteboardView.whiteboardListeners.get(index).onCleanup(function.whiteboardView.wb);
                index++;
            }
        }
    }
}
