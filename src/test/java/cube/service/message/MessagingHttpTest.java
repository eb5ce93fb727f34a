/*
 * Tests the message service with transport protocol 1 set in the engine's config. Files and images
 * sent to oneself must come back with download URLs on the CubeServer HTTP port. An empty file and
 * an unreadable folder must each report their outcome to the sender's listener. CubeHttp must pull
 * the session cookie out of a Set-Cookie header from a local JDK HttpServer. The transfer, write
 * and Recorder helpers and the user ME come from MessagingTest.
 */
package cube.service.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import cube.core.TestSupport;
import cube.impl.net.CubeHttp;
import cube.service.CubeConfig;
import cube.service.CubeEngine;
import cube.utils.CubePreferences;

import cubeserver.CubeServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessagingHttpTest {

    private MessageService service;

    @Before
    public void setUp() throws Exception {
        CubeConfig config = new CubeConfig();
        // The file test below expects HTTP download URLs under this setting, so the config is
        // installed ahead of TestSupport.startEngine.
        config.setTransportProtocol(1);
        CubeEngine.getInstance().setCubeConfig(config);
        TestSupport.startEngine();
        // The engine is a singleton that may already hold ME from an earlier test, so registration
        // only happens when it is missing.
        if (!CubeEngine.getInstance().isRegistered(MessagingTest.ME)) {
            TestSupport.register(MessagingTest.ME, "pw");
        }
        service = CubeEngine.getInstance().getMessageService();
    }

    @Test
    public void filesGoOverHttpWithTransportProtocolOne() throws Exception {
        // transfer sends to ME, accepts the incoming copy, waits for completion, checks the stored
        // bytes and returns the received message, whose URL is read below.
        FileMessage file = MessagingTest.transfer(service, new FileMessage(MessagingTest.write("doc.bin")),
                CubePreferences.getFileResourcePath());
        FileMessage image = MessagingTest.transfer(service, new ImageMessage(MessagingTest.write("pic.jpg")),
                CubePreferences.getImageResourcePath());
        // Downloaded from the address the server gave in accept-ack.
        String files = "http://" + CubeServer.host() + ":" + CubeServer.HTTP_PORT + "/message/file/";
        // ME is both sender and receiver here, so the expected path holds 10021 on each side of
        // the comma, followed by the unchanged file name.
        assertEquals(files + "10021,10021/doc.bin", file.getUrl());
        assertEquals(files + "10021,10021/pic.jpg", image.getUrl());
    }

    @Test
    public void theSenderHearsHowEachUploadEnds() throws Exception {
        // An empty file writes no bytes: it completes on the server's answer.
        File empty = new File(TestSupport.context().getCacheDir(), "empty.bin");
        // Zero bytes, so the upload has no progress steps and must still end with "completed".
        Files.write(empty.toPath(), new byte[0]);
        MessagingTest.Recorder emptySending = send(new FileMessage(empty));
        // Keeps the two sends at different millisecond send times.
        TestSupport.idle(5);
        // A folder passes the existence and size checks but cannot be read.
        File folder = new File(TestSupport.context().getCacheDir(), "folder.bin");
        // mkdirs returns false when the folder is left over from an earlier run, so an existing
        // directory also passes.
        assertTrue(folder.mkdirs() || folder.isDirectory());
        MessagingTest.Recorder folderSending = send(new FileMessage(folder));
        // Both outcomes are awaited together, up to 5000 ms: completion for the empty file and
        // TransportError for the folder.
        TestSupport.waitFor(() -> emptySending.events.contains("completed")
                && folderSending.events.contains("fail:TransportError"), 5000);
    }

    @Test
    public void theSessionCookieIsFoundWhereverItStandsInTheHeader() throws Exception {
        // A 32-character hex value, used only to compare what updateCookie returns.
        String session = "0123456789abcdef0123456789abcdef";
        // Port 0 lets the system pick a free port; the actual port is read back from getAddress
        // below.
        HttpServer server = HttpServer.create(new InetSocketAddress(CubeServer.host(), 0), 0);
        server.createContext("/", exchange -> {
            // Only /with carries JSESSIONID, and when it does, it sits between lang=en and Path=/.
            // The cookie is therefore neither the first nor the last pair.
            boolean with = exchange.getRequestURI().getPath().equals("/with");
            exchange.getResponseHeaders().add("Set-Cookie", "lang=en; " + (with ? "JSESSIONID=" + session + "; " : "") + "Path=/");
            // Length -1 sends the headers with no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://" + CubeServer.host() + ":" + server.getAddress().getPort();
            // Only the JSESSIONID pair is expected back, without lang or Path.
            assertEquals("JSESSIONID=" + session, CubeHttp.updateCookie(base + "/with"));
            // With no JSESSIONID in the header the result is null, and the following POST must
            // still succeed without a cookie.
            assertNull(CubeHttp.updateCookie(base + "/without"));
            assertTrue(CubeHttp.doPost(base + "/without", new HashMap<>(), null, null));
        } finally {
            // In finally, so a failing assert does not leave the server bound to its port.
            server.stop(0);
        }
    }

    /**
     * Attaches the recorder before sending, so no early callback is missed, and returns it without
     * waiting; the caller decides what to wait for.
     */
    private MessagingTest.Recorder send(FileMessage out) {
        MessagingTest.Recorder sending = new MessagingTest.Recorder();
        out.setListener(sending);
        out.setReceiver(MessagingTest.ME);
        assertTrue(service.sendMessage(out));
        return sending;
    }
}
