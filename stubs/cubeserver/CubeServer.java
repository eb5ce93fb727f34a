// Stand-in for the Cube server: accepts Cell Cloud talk connections on port 7008 and routes each cellet's dialects to its handler;
// serves HTTP on port 80.
package cubeserver;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import net.cellcloud.talk.dialect.Dialect;

public final class CubeServer {

    public static final int TALK_PORT = 7008;

    public static final int HTTP_PORT = 80;

    private static final Map<String, Cellet> cellets = new ConcurrentHashMap<>();

    private static final List<Connection> connections = new CopyOnWriteArrayList<>();

    private static ServerSocket talkSocket = null;

    private static Thread acceptor = null;

    private static HttpServer http = null;

    private static final Pattern DISPOSITION = Pattern.compile("name=\"([^\"]*)\"(; filename=\"([^\"]*)\")?");

    private CubeServer() {
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        start();
        System.out.println("Cube server: talk on " + host() + ":" + TALK_PORT + ", HTTP on port " + HTTP_PORT);
        acceptor.join();
    }

    /** Starts the server unless it is running already. */
    public static synchronized void start() throws IOException {
        if (null != talkSocket) {
            return;
        }

        // One handler per cellet.
        cellets.put(Signaling.CELLET, new Signaling());
        Master master = new Master();
        cellets.put(Master.CELLET, master);
        Messaging.members = master::membersOf;
        cellets.put(Messaging.CELLET, new Messaging());

        ServerSocket socket = new ServerSocket();
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(host(), TALK_PORT));
        talkSocket = socket;

        acceptor = new Thread(() -> accept(socket), "cube-talk");
        acceptor.setDaemon(true);
        acceptor.start();

        // One set of paths per service.
        http = HttpServer.create(new InetSocketAddress(host(), HTTP_PORT), 0);
        Sharing.register(http);
        Messaging.serve(http);
        http.start();
    }

    public static synchronized void stop() {
        if (null == talkSocket) {
            return;
        }
        try {
            talkSocket.close();
        } catch (IOException e) {
            // Already closed.
        }
        talkSocket = null;
        http.stop(0);
        http = null;
        for (Connection connection : connections) {
            connection.close();
        }
        connections.clear();
        cellets.clear();
    }

    /** The host named by the system property cube.server, else loopback. */
    public static String host() {
        return System.getProperty("cube.server", "127.0.0.1");
    }

    /** The connections logged in as the name. */
    static List<Connection> connectionsOf(String name) {
        List<Connection> list = new ArrayList<>();
        for (Connection connection : connections) {
            if (null != name && name.equals(connection.getName())) {
                list.add(connection);
            }
        }
        return list;
    }

    /** Sends a dialect to every connection logged in as the name; false if there is none. */
    static boolean send(String name, String cellet, Dialect dialect) {
        boolean sent = false;
        for (Connection connection : connectionsOf(name)) {
            sent = connection.send(cellet, dialect) || sent;
        }
        return sent;
    }

    /** The parts of a multipart/form-data request by field name: {file name or null, content as ISO-8859-1 text}. */
    static Map<String, String[]> parts(HttpExchange exchange) throws IOException {
        Map<String, String[]> parts = new HashMap<>();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (null == type || !type.contains("boundary=")) {
            return parts;
        }
        String boundary = "--" + type.substring(type.indexOf("boundary=") + "boundary=".length());
        // ISO-8859-1 keeps each byte as one char.
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        for (String part : body.split(Pattern.quote(boundary))) {
            int head = part.indexOf("\r\n\r\n");
            Matcher matcher = DISPOSITION.matcher(part);
            if (part.startsWith("--") || head < 0 || !matcher.find()) {
                continue;
            }
            parts.put(matcher.group(1), new String[] {matcher.group(3), part.substring(head + 4, part.length() - 2)});
        }
        return parts;
    }

    static Cellet cellet(String name) {
        return cellets.get(name);
    }

    static void closed(Connection connection) {
        connections.remove(connection);
    }

    private static void accept(ServerSocket socket) {
        while (!socket.isClosed()) {
            try {
                Socket client = socket.accept();
                Connection connection = new Connection(client);
                connections.add(connection);
                connection.start();
            } catch (IOException e) {
                // Closed by stop(), or a client that went at once.
            }
        }
    }
}
