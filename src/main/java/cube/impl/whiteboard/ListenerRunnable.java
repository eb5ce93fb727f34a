package cube.impl.whiteboard;

import cube.service.whiteboard.SharedFile;
import cube.service.whiteboard.Slide;
import cube.service.whiteboard.WhiteboardListener;
import cube.utils.Log;

import java.util.ArrayList;
import java.util.List;

import org.a.a_2;
import org.a.b;
import org.a.c;

class ListenerRunnable implements Runnable {
    final WbListenerFunction function;
    private final c jsJSON;

    ListenerRunnable(WbListenerFunction function, c jsJSON) {
        this.function = function;
        this.jsJSON = jsJSON;
    }

    public void run() {
        int index = 0;
        if (jsJSON.i("onSlide")) {
            try {
                c jsSlide = jsJSON.f("onSlide");
                if (function.whiteboardView.whiteboardListeners.size() > 0) {
                    String docName;
                    int currentPage;
                    int numPages;
                    String from;
                    String group;
                    if (jsSlide.i("docName")) {
                        docName = jsSlide.h("docName");
                    } else {
                        docName = null;
                    }
                    if (jsSlide.i("currentPage")) {
                        currentPage = jsSlide.d("currentPage");
                    } else {
                        currentPage = 0;
                    }
                    if (jsSlide.i("numPages")) {
                        numPages = jsSlide.d("numPages");
                    } else {
                        numPages = 0;
                    }
                    if (jsSlide.i("from")) {
                        from = jsSlide.h("from");
                    } else {
                        from = null;
                    }
                    if (jsSlide.i("group")) {
                        group = jsSlide.h("group");
                    } else {
                        group = null;
                    }
                    Slide slide = new Slide(docName, currentPage, numPages, from, group);
                    while (index < function.whiteboardView.whiteboardListeners.size()) {
                        ((WhiteboardListener) function.whiteboardView.whiteboardListeners.get(index)).onSlide(function.whiteboardView.wb, slide);
                        index++;
                    }
                }
            } catch (b e) {
                e.printStackTrace();
            }
        } else if (jsJSON.i("onShared")) {
            try {
                a_2 onShared = jsJSON.e("onShared");
                if (function.whiteboardView.whiteboardListeners.size() > 0) {
                    List<String> fileIds = new ArrayList();
                    int len = onShared.a();
                    for (int i = 0; i < len; i++) {
                        fileIds.add(onShared.d(i));
                    }
                    while (index < function.whiteboardView.whiteboardListeners.size()) {
                        ((WhiteboardListener) function.whiteboardView.whiteboardListeners.get(index)).onShared(function.whiteboardView.wb, fileIds);
                        index++;
                    }
                }
            } catch (b e2) {
                e2.printStackTrace();
            }
        } else if (jsJSON.i("onFileShared")) {
            try {
                if (function.whiteboardView.whiteboardListeners.size() > 0) {
                    c onFileShared = jsJSON.f("onFileShared");
                    SharedFile file = new SharedFile();
                    if (onFileShared.i("alias")) {
                        file.setAliasName(onFileShared.h("alias"));
                    }
                    if (onFileShared.i("origin")) {
                        file.setOriginName(onFileShared.h("origin"));
                    }
                    if (onFileShared.i("size")) {
                        file.setFileSize(onFileShared.g("size"));
                    }
                    while (index < function.whiteboardView.whiteboardListeners.size()) {
                        ((WhiteboardListener) function.whiteboardView.whiteboardListeners.get(index)).onFileShared(function.whiteboardView.wb, file);
                        index++;
                    }
                }
            } catch (b e22) {
                e22.printStackTrace();
            }
        } else if (jsJSON.i("onFailed")) {
            try {
                int errorCode = jsJSON.d("errorCode");
                if (function.whiteboardView.whiteboardListeners.size() > 0) {
                    while (index < function.whiteboardView.whiteboardListeners.size()) {
                        ((WhiteboardListener) function.whiteboardView.whiteboardListeners.get(index)).onFailed(function.whiteboardView.wb, errorCode);
                        index++;
                    }
                }
                Log.e(WhiteboardServiceImpl.class, "白板错误：" + errorCode);
            } catch (b e222) {
                e222.printStackTrace();
            }
        } else if (jsJSON.i("onRevoked")) {
            if (function.whiteboardView.whiteboardListeners.size() > 0) {
                while (index < function.whiteboardView.whiteboardListeners.size()) {
                    ((WhiteboardListener) function.whiteboardView.whiteboardListeners.get(index)).onRevoked(function.whiteboardView.wb);
                    index++;
                }
            }
        } else if (jsJSON.i("onCleanup") && function.whiteboardView.whiteboardListeners.size() > 0) {
            while (index < function.whiteboardView.whiteboardListeners.size()) {
                ((WhiteboardListener) function.whiteboardView.whiteboardListeners.get(index)).onCleanup(function.whiteboardView.wb);
                index++;
            }
        }
    }
}
