/*
 * A second signaling client for tests. It opens a raw socket to CubeServer's talk port, names the
 * CubeSignaling cellet and logs in as the given name, asserting a 200 login-ack. A daemon thread
 * reads frames into a shared list. await polls that list while running the main looper and removes
 * the first frame whose action matches. Each received action is consumed once, and frames of other
 * actions wait for their own await.
 */
package cube.core;

import static org.junit.Assert.assertEquals;

import cubeserver.CubeServer;

import java.io.BufferedReader;
import java.io.Writer;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import net.cellcloud.talk.dialect.Wire;

import org.json.JSONObject;

/**
 * The other party of a call: a raw client of the stand-in server speaking CubeSignaling actions.
 */
public final class TestPeer {

    public static final String AUDIO_SDP = "v=0\r\nm=audio 9 RTP/SAVPF 111\r\na=rtpmap:111 opus/48000/2\r\n";

    /**
     * The video offer is the audio offer plus a video media section.
     */
    public static final String VIDEO_SDP = AUDIO_SDP + "m=video 9 RTP/SAVPF 100\r\na=rtpmap:100 VP8/90000\r\n";

    private final Writer out;

    /**
     * Filled by the reader thread and drained by take; every access locks on the list itself.
     */
    private final List<JSONObject> received = new ArrayList<>();

    /** Connects and logs in as the name. */
    public TestPeer(String name) throws Exception {
        Socket socket = new Socket(CubeServer.host(), CubeServer.TALK_PORT);
        this.out = Wire.writer(socket.getOutputStream());
        BufferedReader in = Wire.reader(socket.getInputStream());
        Thread reader = new Thread(() -> {
            try {
                JSONObject frame;
                // The thread ends on a null frame or on any exception from reading.
                while (null != (frame = Wire.read(in))) {
                    synchronized (received) {
                        received.add(frame);
                    }
                }
            } catch (Exception e) {
                // Closed.
            }
        });
        // A daemon thread, so an open socket never keeps the JVM alive after the tests.
        reader.setDaemon(true);
        reader.start();
        // Names the cellet before any action is sent.
        Wire.write(this.out, Wire.call(new String[] {"CubeSignaling"}));
        send("login", "data", new JSONObject().put("name", name).put("password", "pw"));
        assertEquals(200, await("login-ack").getJSONObject("state").getInt("code"));
    }

    /** Sends an action with the given name/value pairs as params. */
    public void send(String action, Object... params) throws Exception {
        JSONObject values = new JSONObject();
        // Params alternate name and value: send("x", "a", 1, "b", true) gives {a:1,b:true}. An odd
        // count throws ArrayIndexOutOfBoundsException on the last name.
        for (int i = 0; i < params.length; i += 2) {
            values.put((String) params[i], params[i + 1]);
        }
        Wire.write(this.out, new JSONObject().put("type", Wire.ACTION).put("cellet", "CubeSignaling")
                .put("action", action).put("params", values));
    }

    /** Waits, running the main looper, for the next received action of this name and returns its params. */
    public JSONObject await(String action) {
        JSONObject[] found = new JSONObject[1];
        // The one-element array carries the match out of the lambda. waitFor triples the 8000 ms,
        // so the wait lasts up to 24 s of real time.
        TestSupport.waitFor(() -> null != (found[0] = take(action)), 8000);
        return found[0];
    }

    private JSONObject take(String action) {
        synchronized (received) {
            for (JSONObject frame : received) {
                if (action.equals(frame.optString("action"))) {
                    // The loop returns straight after the removal, so the iterator never advances
                    // over the changed list.
                    received.remove(frame);
                    return frame.optJSONObject("params");
                }
            }
        }
        return null;
    }
}
