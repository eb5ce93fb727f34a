/*
 * Robolectric tests of the whiteboard service against a shadowed WebView. Each test gets its
 * service from service(), which starts the engine and CubeServer, registers user 30001 if needed
 * and attaches a listener that records each callback as a string in events. The tests follow three
 * paths: Java commands become window.app scripts or javascript: URLs, page answers and bridge
 * calls become listener callbacks, and a shared file becomes an onSharingReady script. events is
 * static and cleared per test, so assertions read the order of strings since that test began.
 */
package cube.impl.whiteboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.view.View;
import android.webkit.WebView;

import cube.core.TestSupport;
import cube.service.CubeEngine;
import cube.service.whiteboard.SharedFile;
import cube.service.whiteboard.Slide;
import cube.service.whiteboard.WhiteboardListener;
import cube.service.whiteboard.WhiteboardService;

import cubeserver.CubeServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WhiteboardTest {

    static final String USER = "30001";

    /**
     * A synchronized list, so adds from any thread are seen by the test's reads; the assertions
     * compare these exact string formats.
     */
    static final List<String> events = Collections.synchronizedList(new ArrayList<>());

    /**
     * Turns each callback into a compact string: a slide of a.pdf at page 2 of 5 from 30002
     * becomes "slide:a.pdf 2/5 30002".
     */
    static final WhiteboardListener recorder = new WhiteboardListener() {
        public void onCleanup(WhiteboardService service) {
            events.add("cleanup");
        }

        public void onFailed(WhiteboardService service, int code) {
            events.add("failed:" + code);
        }

        public void onFileProgress(WhiteboardService service) {
            events.add("progress");
        }

        public void onFileShared(WhiteboardService service, SharedFile file) {
            events.add("file:" + file.getAliasName() + " " + file.getOriginName() + " " + file.getFileSize());
        }

        public void onReady(WhiteboardService service) {
            events.add("ready");
        }

        public void onRevoked(WhiteboardService service) {
            events.add("revoked");
        }

        public void onShared(WhiteboardService service, List<String> members) {
            events.add("shared:" + members);
        }

        public void onSlide(WhiteboardService service, Slide slide) {
            events.add("slide:" + slide.getName() + " " + slide.getCurrentPage() + "/" + slide.getNumPage() + " " + slide.getFrom());
        }
    };

    @Test
    public void viewLoadsThePageAndCommandsAndEventsCrossTheBridge() throws Exception {
        WhiteboardService wb = service();
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        // createView must also store the view so that getView returns it.
        View view = wb.createView(activity);
        assertSame(view, wb.getView());
        ShadowWebView page = shadowOf((WebView) view);
        // Fires the page-finished callbacks; the service then asks the page for its version and
        // reports ready.
        page.performSuccessfulPageLoadClientCallbacks();
        TestSupport.waitFor(() -> events.contains("ready"), 5000);
        // The HTML asset is copied into the cache folder and loaded from there as a file URL.
        File html = new File(activity.getCacheDir(), "assets/whiteboard.html");
        assertTrue(html.exists());
        assertEquals("file://" + html.getAbsolutePath(), page.getLastLoadedUrl());
        assertEquals("window.app.version()", page.getLastEvaluatedJavascript());
        // From here on, loading javascript: URLs runs no page-load callbacks, so the commands
        // below do not trigger ready again.
        page.performNoPageLoadClientCallbacks();

        // Paired by index with commands: each command must load javascript:window.app plus the
        // call at the same index. For example, gotoPage(3) gives gotoPage('3'), with the page
        // number quoted.
        String[] urls = {"selectPencil()", "unselect()", "undo()", "redo()", "erase()", "cleanup()", "nextPage()",
                "prevPage()", "gotoPage('3')", "setOffline(true)", "revokeSharing()"};
        Runnable[] commands = {wb::selectPencil, wb::unSelect, wb::undo, wb::redo, wb::erase, wb::cleanup, wb::nextPage,
                wb::prevPage, () -> wb.gotoPage(3), () -> wb.setOffline(true), wb::revokeSharing};
        for (int i = 0; i < urls.length; ++i) {
            commands[i].run();
            assertEquals("javascript:window.app." + urls[i], page.getLastLoadedUrl());
        }
        // Commands that take arguments go through evaluateJavascript with an object literal, which
        // assertCall checks key by key.
        wb.setLineColor("#ff0000");
        assertCall(page, "configLine", "{color:'#ff0000'}");
        wb.setLineWeight(4);
        assertCall(page, "configLine", "{weight:4}");
        wb.zoom(1.5f);
        // The ratio is sent as a string: 1.5f becomes '1.5'.
        assertCall(page, "zoom", "{ratio:'1.5'}");
        wb.queryRecords("30002", true, 5L);
        assertCall(page, "queryRecords", "{name:'30002',cover:true,startTime:5}");
        wb.querySharedRecords("30003", false, 6L);
        assertCall(page, "querySharedRecords", "{name:'30003',cover:false,startTime:6}");

        // The page's answers reach the callbacks.
        assertEquals(1f, wb.getZoomRatio(), 0f);
        // getZoomRatio returns the cached 1 and also asks the page; the answer {"ratio":"2.5"}
        // sets what the next call returns.
        assertEquals("window.app.getZoomRatio()", page.getLastEvaluatedJavascript());
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("{\"ratio\":\"2.5\"}");
        assertEquals(2.5f, wb.getZoomRatio(), 0f);
        wb.shareWith("30002");
        assertCall(page, "shareWith", "{name:'30002'}");
        // After shareWith, isSharing reports true from cached state while it queries the page; the
        // page's {"isSharing":false} answer sets what the next call returns.
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        assertTrue(wb.isSharing());
        assertEquals("window.app.isSharing()", page.getLastEvaluatedJavascript());
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("{\"isSharing\":false}");
        assertFalse(wb.isSharing());

        // The page's calls reach the Java methods.
        AndroidJavascriptBridge bridge = bridge(page);
        // configWhiteboard returns the user name and server host, and also hands the same JSON
        // back to the page through configWhiteboardCallBack.
        JSONObject config = new JSONObject(bridge.call("configWhiteboard", null));
        assertEquals(USER, config.getString("name"));
        assertEquals(CubeServer.host(), config.getString("host"));
        assertCall(page, "configWhiteboardCallBack", config.toString());
        // register_Status sets the static WhiteboardView.isLogin from the state field, and the OK
        // case returns null.
        assertNull(bridge.call("register_Status", "{\"state\":\"OK\"}"));
        assertTrue(WhiteboardView.isLogin);
        bridge.call("register_Status", "{\"state\":\"FAILED\",\"errorCode\":\"401\"}");
        assertFalse(WhiteboardView.isLogin);
        // An unknown method name or an unparsable WBListener payload returns null instead of
        // throwing.
        assertNull(bridge.call("missing", "{}"));
        events.clear();
        assertNull(bridge.call("WBListener", "not json"));
        // A handled event answers {result:result}. The payload's single key picks the callback,
        // and its value supplies the arguments.
        assertEquals("{result:result}", bridge.call("WBListener",
                "{onSlide:{docName:'a.pdf',currentPage:2,numPages:5,from:'30002'}}"));
        bridge.call("WBListener", "{onShared:['30002','30003']}");
        bridge.call("WBListener", "{onFailed:true,errorCode:821}");
        bridge.call("WBListener", "{onRevoked:true}");
        bridge.call("WBListener", "{onCleanup:true}");
        // Asserted with no wait, so each WBListener call must have delivered its callback before
        // it returned.
        assertEquals(Arrays.asList("slide:a.pdf 2/5 30002", "shared:[30002, 30003]", "failed:821", "revoked", "cleanup"),
                events);
    }

    @Test
    public void sharedFileIsUploadedConvertedAndHandedToThePage() throws Exception {
        WhiteboardService wb = service();
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        ShadowWebView page = shadowOf((WebView) wb.createView(activity));
        // 10000 bytes of a repeating pattern (i * 7 cast to byte), giving the size checks a known
        // length.
        byte[] data = new byte[10000];
        for (int i = 0; i < data.length; ++i) {
            data[i] = (byte) (i * 7);
        }
        File file = new File(activity.getCacheDir(), "slides.pdf");
        Files.write(file.toPath(), data);

        wb.shareFile(file.getPath());
        // Polls for the onSharingReady script; only a single progress report may come before it.
        TestSupport.waitFor(() -> String.valueOf(page.getLastEvaluatedJavascript()).startsWith("window.app.onSharingReady("), 10000);
        assertEquals(Collections.singletonList("progress"), events);
        String js = page.getLastEvaluatedJavascript();
        // 26 is the length of "window.app.onSharingReady(", so the substring is the argument
        // object, whose file field is itself a JSON string.
        JSONObject shared = new JSONObject(new JSONObject(js.substring(26, js.length() - 1)).getString("file"));
        assertEquals("slides.pdf", shared.getString("origin"));
        assertEquals(data.length, shared.getLong("size"));
        // Feeding the shared description back as onFileShared records alias, origin name and size.
        bridge(page).call("WBListener", "{onFileShared:" + shared + "}");
        assertEquals("file:" + shared.getString("alias") + " slides.pdf 10000", events.get(1));

        events.clear();
        // A path with no file behind it must end in onFailed with code 823.
        wb.shareFile(new File(activity.getCacheDir(), "none.pdf").getPath());
        TestSupport.waitFor(() -> events.contains("failed:823"), 5000);
    }

    @Test
    public void missingAssetFailsTheView() throws Exception {
        WhiteboardService wb = service();
        // Wraps the app context but serves the system asset manager, so the whiteboard page asset
        // is not found.
        ContextWrapper bare = new ContextWrapper(TestSupport.context()) {
            @Override
            public AssetManager getAssets() {
                return Resources.getSystem().getAssets();
            }
        };
        ShadowWebView page = shadowOf((WebView) wb.createView(bare));
        TestSupport.waitFor(() -> events.contains("failed:820"), 5000);
        // Besides the 820 failure, the view loads a javascript:alert( URL.
        TestSupport.waitFor(() -> String.valueOf(page.getLastLoadedUrl()).startsWith("javascript:alert("), 2000);
    }

    /**
     * Registration is skipped when the engine already holds it from an earlier test in the
     * process.
     */
    private static WhiteboardService service() throws Exception {
        CubeEngine engine = TestSupport.startEngine();
        if (!engine.isRegistered(USER)) {
            TestSupport.register(USER, "pw");
        }
        WhiteboardService wb = engine.getWhiteboardService();
        wb.addWhiteboardListener(recorder);
        // Cleared after start-up and registration, so each test begins with an empty record.
        events.clear();
        return wb;
    }

    private static AndroidJavascriptBridge bridge(ShadowWebView page) {
        return (AndroidJavascriptBridge) page.getJavascriptInterface(AndroidJavascriptBridge.NAME);
    }

    /** The last script is window.app.method(args) with the given arguments. */
    private static void assertCall(ShadowWebView page, String method, String args) throws Exception {
        // Compares the parsed argument object key by key rather than as text, so key order and
        // quoting do not matter: {weight:4} matches {"weight":4}.
        String js = page.getLastEvaluatedJavascript();
        String prefix = "window.app." + method + "(";
        assertTrue(js, js.startsWith(prefix) && js.endsWith(")"));
        JSONObject actual = new JSONObject(js.substring(prefix.length(), js.length() - 1));
        JSONObject expected = new JSONObject(args);
        // Equal sizes plus a match on every expected key means no extra keys are allowed.
        assertEquals(js, expected.length(), actual.length());
        for (Iterator<String> keys = expected.keys(); keys.hasNext(); ) {
            String key = keys.next();
            assertEquals(js, expected.get(key), actual.get(key));
        }
    }
}
