// Stand-in for the Cube server's whiteboard file sharing over HTTP: session cookie, file upload, upload and conversion progress.
package cubeserver;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

final class Sharing {

    // CubeHttp's conversion states.
    static final int CT_RUNNING = 2;
    static final int CT_COMPLETED = 8;

    private static final Pattern SESSION = Pattern.compile("JSESSIONID=([0-9a-f]{32})");

    /** Each session's upload, described as the client reads it; empty until a file is uploaded. */
    private final Map<String, JSONObject> uploads = new ConcurrentHashMap<>();

    private final Map<String, Integer> polls = new ConcurrentHashMap<>();

    /** The stored files by alias. */
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    static void register(HttpServer http) {
        Sharing sharing = new Sharing();
        http.createContext("/sharing/uploadprocess", sharing::uploadProcess);
        http.createContext("/sharing/uploadfile", sharing::uploadFile);
        http.createContext("/sharing/convertprocess", sharing::convertProcess);
    }

    /** A new session (cookie) without one; else the upload state of the session. */
    private void uploadProcess(HttpExchange exchange) throws IOException {
        String session = session(exchange);
        if (null == session) {
            session = UUID.randomUUID().toString().replace("-", "");
            uploads.put(session, new JSONObject());
            exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + session + "; Path=/");
            reply(exchange, 200, "{\"data\":{\"converting\":false,\"state\":0}}");
        } else if (!uploads.get(session).has("alias")) {
            reply(exchange, 404, "{}");
        } else {
            // The upload is done: its conversion has begun.
            reply(exchange, 200, "{\"data\":{\"converting\":true,\"state\":200}}");
        }
    }

    /** Stores the multipart "file" part of a known session. */
    private void uploadFile(HttpExchange exchange) throws IOException {
        String session = session(exchange);
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (null == session || null == type || !type.contains("boundary=")) {
            reply(exchange, 403, "{}");
            return;
        }
        String[] file = CubeServer.parts(exchange).get("file");
        if (null == file || null == file[0]) {
            reply(exchange, 400, "{}");
            return;
        }
        String origin = URLDecoder.decode(file[0], "UTF-8");
        byte[] data = file[1].getBytes(StandardCharsets.ISO_8859_1);
        String alias = UUID.randomUUID().toString().replace("-", "") + origin.substring(Math.max(0, origin.lastIndexOf('.')));
        files.put(alias, data);
        try {
            uploads.put(session, new JSONObject().put("alias", alias).put("origin", origin).put("size", data.length));
        } catch (JSONException e) {
            throw new IOException(e);
        }
        polls.put(session, 0);
        reply(exchange, 200, "{\"state\":200}");
    }

    /** The conversion runs on the first poll and is complete on the next, with the file's description. */
    private void convertProcess(HttpExchange exchange) throws IOException {
        String session = session(exchange);
        if (null == session || !uploads.get(session).has("alias")) {
            reply(exchange, 404, "{}");
            return;
        }
        int poll = polls.merge(session, 1, Integer::sum);
        try {
            JSONObject data = new JSONObject().put("converting", poll < 2);
            if (poll < 2) {
                data.put("conversion", CT_RUNNING);
            } else {
                data.put("conversion", CT_COMPLETED).put("state", 200).put("file", uploads.get(session));
            }
            reply(exchange, 200, new JSONObject().put("data", data).toString());
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /** The session named by the request's cookie, if the server knows it. */
    private String session(HttpExchange exchange) {
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        Matcher matcher = SESSION.matcher(null == cookie ? "" : cookie);
        return (matcher.find() && uploads.containsKey(matcher.group(1))) ? matcher.group(1) : null;
    }

    private static void reply(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json;charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
