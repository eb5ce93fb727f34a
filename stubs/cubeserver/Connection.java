// Stand-in for the Cube server's client connection: the called cellets and the logged-in name of one talk connection.
package cubeserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Writer;
import java.net.Socket;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.cellcloud.talk.dialect.Dialect;
import net.cellcloud.talk.dialect.Wire;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Connection {

    private final Socket socket;

    private final BufferedReader in;

    private final Writer out;

    private final Set<String> called = ConcurrentHashMap.newKeySet();

    private volatile String name = null;

    Connection(Socket socket) throws IOException {
        this.socket = socket;
        this.in = Wire.reader(socket.getInputStream());
        this.out = Wire.writer(socket.getOutputStream());
    }

    /** The logged-in name, or null. */
    String getName() {
        return this.name;
    }

    void bind(String name) {
        this.name = name;
    }

    void unbind() {
        this.name = null;
    }

    boolean send(String cellet, Dialect dialect) {
        try {
            Wire.send(this.out, cellet, dialect);
            return true;
        } catch (IOException e) {
            close();
            return false;
        }
    }

    void start() {
        Thread reader = new Thread(this::read, "cube-connection-" + this.socket.getPort());
        reader.setDaemon(true);
        reader.start();
    }

    void close() {
        try {
            this.socket.close();
        } catch (IOException e) {
            // Already closed.
        }
    }

    private void read() {
        try {
            JSONObject frame;
            while (null != (frame = Wire.read(this.in))) {
                String type = frame.getString("type");
                if (Wire.CALL.equals(type)) {
                    answer(frame.getJSONArray("cellets"));
                    continue;
                }
                String cellet = frame.getString("cellet");
                Cellet handler = CubeServer.cellet(cellet);
                if (null != handler && this.called.contains(cellet)) {
                    handler.dialogue(this, Wire.decode(frame));
                }
            }
        } catch (IOException | JSONException e) {
            // The client has gone or sent a bad frame.
        }
        close();
        CubeServer.closed(this);
    }

    private void answer(JSONArray cellets) throws IOException, JSONException {
        for (int i = 0; i < cellets.length(); ++i) {
            String cellet = cellets.getString(i);
            if (null != CubeServer.cellet(cellet)) {
                this.called.add(cellet);
                Wire.write(this.out, Wire.answer(Wire.CONTACTED, cellet));
            } else {
                Wire.write(this.out, Wire.answer(Wire.REFUSED, cellet));
            }
        }
    }
}
