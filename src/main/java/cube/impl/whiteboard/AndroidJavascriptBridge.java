package cube.impl.whiteboard;

import android.os.Bundle;

import org.a.c;

/**
 * Java 与白板页面 JavaScript 之间的调用桥。
 */
public class AndroidJavascriptBridge {

    public interface Function {
        Object execute(c param);
    }

    public interface Callback {
        void onComplate(c result, String method, Bundle params);
    }

    private final WhiteboardView view;

    public AndroidJavascriptBridge(WhiteboardView view) {
        this.view = view;
    }

    public void addJavaMethod(String name, Function function) {
    }

    public void require(String method, Bundle params, Callback callback) {
    }
}
