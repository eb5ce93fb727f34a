// Stand-in for the Cube server's CubeMessaging cellet and its HTTP file endpoints: stores and delivers messages, answers history, relays files.
package cubeserver;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import net.cellcloud.talk.dialect.ActionDialect;
import net.cellcloud.talk.dialect.ChunkDialect;
import net.cellcloud.talk.dialect.Dialect;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Messaging implements Cellet {

    static final String CELLET = "CubeMessaging";

    static final int OK = 200;

    static final int NOT_FOUND = 404;

    /** The names a receiver stands for: a group's members (set from the CubeMaster cellet), else the name itself. */
    static volatile Function<String, List<String>> members = Collections::singletonList;

    private static final String FILES = "/message/file/";

    // Files uploaded over HTTP, by "sender,receiver/name".
    private static final Map<String, byte[]> files = new HashMap<>();

    private final List<JSONObject> stored = new ArrayList<>();

    // Messages not yet pulled, by receiver name.
    private final Map<String, List<JSONObject>> inbox = new HashMap<>();

    // Chunks sent and the connections that accepted them, by "sender,receiver/name".
    private final Map<String, List<ChunkDialect>> chunks = new HashMap<>();

    private final Map<String, List<Connection>> accepted = new HashMap<>();

    private int sn = 0;

    @Override
    public void dialogue(Connection connection, Dialect dialect) {
        if (dialect instanceof ChunkDialect) {
            chunk((ChunkDialect) dialect);
            return;
        }
        ActionDialect action = (ActionDialect) dialect;
        try {
            switch (action.getAction()) {
                case "push":
                    push(connection, action.getParamAsJSON("data"));
                    break;
                case "pull":
                    pull(connection);
                    break;
                case "history":
                    history(connection, action.getParamAsJSON("data"));
                    break;
                case "accept":
                    accept(connection, action.getParamAsJSON("message"));
                    break;
                case "reject":
                    reject(connection, action.getParamAsJSON("message"));
                    break;
                default:
                    break;
            }
        } catch (JSONException e) {
            // A request without its fields gets no answer.
        }
    }

    /** Adds the HTTP upload and download paths. */
    static void serve(HttpServer http) {
        http.createContext("/message/upload/", Messaging::upload);
        http.createContext(FILES, Messaging::download);
    }

    private void push(Connection connection, JSONObject message) throws JSONException {
        long now = System.currentTimeMillis();
        JSONObject time = message.getJSONObject("time").put("receive", now).put("timestamp", now);
        List<String> receivers = members.apply(message.getJSONObject("to").getString("name"));
        int number;
        synchronized (this) {
            number = ++this.sn;
            message.put("sn", number);
            this.stored.add(message);
            for (String name : receivers) {
                this.inbox.computeIfAbsent(name, k -> new ArrayList<>()).add(message);
            }
        }

        ActionDialect ack = action("push-ack", OK);
        ack.appendParam("data", new JSONObject().put("sn", number).put("time", time));
        connection.send(CELLET, ack);
        for (String name : receivers) {
            CubeServer.send(name, CELLET, action("notify", OK));
        }
    }

    private void pull(Connection connection) throws JSONException {
        List<JSONObject> messages;
        synchronized (this) {
            messages = this.inbox.remove(String.valueOf(connection.getName()));
        }
        ActionDialect ack = action("pull-ack", OK);
        ack.appendParam("data", new JSONObject().put("messages",
                new JSONArray(null != messages ? messages : Collections.emptyList())));
        connection.send(CELLET, ack);
    }

    // The messages from or to the name, received between begin and end, one page of them.
    private void history(Connection connection, JSONObject data) throws JSONException {
        String name = data.getString("name");
        int page = data.getInt("page");
        int once = data.getInt("once");
        List<JSONObject> found = new ArrayList<>();
        synchronized (this) {
            for (JSONObject message : this.stored) {
                long time = message.getJSONObject("time").getLong("receive");
                if (time >= data.getLong("begin") && time <= data.getLong("end")
                        && (name.equals(message.getJSONObject("from").getString("name"))
                        || name.equals(message.getJSONObject("to").getString("name")))) {
                    found.add(message);
                }
            }
        }
        int first = Math.min(found.size(), (page - 1) * once);
        data.put("total", found.size());
        data.put("messages", new JSONArray(found.subList(first, Math.min(found.size(), first + once))));
        ActionDialect ack = action("history-ack", OK);
        ack.appendParam("data", data);
        connection.send(CELLET, ack);
    }

    // Keeps the chunk and relays it to those who accepted its file; index 0 starts the file afresh.
    private synchronized void chunk(ChunkDialect chunk) {
        String key = chunk.getTracker() + "/" + chunk.getSign();
        if (0 == chunk.getChunkIndex()) {
            this.chunks.remove(key);
        }
        this.chunks.computeIfAbsent(key, k -> new ArrayList<>()).add(chunk);
        for (Connection connection : this.accepted.getOrDefault(key, Collections.emptyList())) {
            connection.send(CELLET, chunk);
        }
    }

    private void accept(Connection connection, JSONObject message) throws JSONException {
        String key = key(message);
        JSONObject file = message.getJSONObject("file");
        if (file.optBoolean("url")) {
            // Over HTTP: the file's address, once its upload is in.
            String url = "http://" + CubeServer.host() + ":" + CubeServer.HTTP_PORT + FILES + key;
            file.put("url", url).put("thumbUrl", url + ".thumb.jpg");
            new Thread(() -> {
                ActionDialect ack = action("accept-ack", null != waitForFile(key, 10000) ? OK : NOT_FOUND);
                ack.appendParam("message", message);
                connection.send(CELLET, ack);
            }, "cube-accept").start();
            return;
        }

        ActionDialect ack = action("accept-ack", OK);
        ack.appendParam("message", message);
        synchronized (this) {
            connection.send(CELLET, ack);
            this.accepted.computeIfAbsent(key, k -> new ArrayList<>()).add(connection);
            for (ChunkDialect chunk : this.chunks.getOrDefault(key, Collections.emptyList())) {
                connection.send(CELLET, chunk);
            }
        }
    }

    private void reject(Connection connection, JSONObject message) throws JSONException {
        String key = key(message);
        synchronized (this) {
            this.chunks.remove(key);
            this.accepted.remove(key);
        }
        synchronized (files) {
            files.remove(key);
        }
        connection.send(CELLET, action("reject-ack", OK));
    }

    // POST multipart: tracker "sender,receiver", name, file.
    private static void upload(HttpExchange exchange) throws IOException {
        Map<String, String[]> parts = CubeServer.parts(exchange);
        String[] file = parts.get("file");
        int status = 400;
        if (null != file && null != file[0] && parts.containsKey("tracker")) {
            synchronized (files) {
                files.put(parts.get("tracker")[1] + "/" + file[0], file[1].getBytes(StandardCharsets.ISO_8859_1));
                files.notifyAll();
            }
            status = OK;
        }
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }

    private static void download(HttpExchange exchange) throws IOException {
        byte[] data = waitForFile(exchange.getRequestURI().getPath().substring(FILES.length()), 0);
        if (null == data) {
            exchange.sendResponseHeaders(NOT_FOUND, -1);
        } else {
            exchange.sendResponseHeaders(OK, data.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(data);
            }
        }
        exchange.close();
    }

    private static byte[] waitForFile(String key, long timeout) {
        long end = System.currentTimeMillis() + timeout;
        synchronized (files) {
            while (!files.containsKey(key) && System.currentTimeMillis() < end) {
                try {
                    files.wait(Math.max(1, end - System.currentTimeMillis()));
                } catch (InterruptedException e) {
                    break;
                }
            }
            return files.get(key);
        }
    }

    // The tracker and sign under which the sender's client sends a message's file.
    private static String key(JSONObject message) throws JSONException {
        return message.getJSONObject("from").getString("name") + "," + message.getJSONObject("to").getString("name")
                + "/" + message.getJSONObject("file").getString("name");
    }

    private static ActionDialect action(String name, int code) {
        ActionDialect action = Signaling.action(name);
        try {
            action.appendParam("state", Signaling.state(code, null));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return action;
    }
}
