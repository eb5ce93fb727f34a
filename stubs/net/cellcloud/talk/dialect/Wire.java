// Stand-in for Cell Cloud's wire protocol: one JSON object a line (UTF-8), shared by the client and the stand-in server.
package net.cellcloud.talk.dialect;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Frames: {"type":"call","cellets":[..]} from the client; {"type":"contacted"|"refused","cellet":..}
 * from the server; then either way {"type":"action","cellet":..,"action":..,"params":{..}} and
 * {"type":"chunk","cellet":..,"tracker":..,"sign":..,"total":..,"index":..,"num":..,"data":base64}.
 */
public final class Wire {

    public static final String CALL = "call";
    public static final String CONTACTED = "contacted";
    public static final String REFUSED = "refused";
    public static final String ACTION = "action";
    public static final String CHUNK = "chunk";

    private Wire() {
    }

    public static BufferedReader reader(InputStream in) {
        return new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
    }

    public static Writer writer(OutputStream out) {
        return new BufferedWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8));
    }

    /** Reads the next frame, or null at the end of the stream. */
    public static JSONObject read(BufferedReader in) throws IOException {
        String line;
        do {
            line = in.readLine();
        } while (null != line && line.isEmpty());
        if (null == line) {
            return null;
        }
        try {
            return new JSONObject(line);
        } catch (JSONException e) {
            throw new IOException("Bad frame: " + e.getMessage());
        }
    }

    public static void write(Writer out, JSONObject frame) throws IOException {
        synchronized (out) {
            out.write(frame.toString());
            out.write('\n');
            out.flush();
        }
    }

    /** Writes a dialect; a chunk's listener is told once it is written. */
    public static void send(Writer out, String cellet, Dialect dialect) throws IOException {
        write(out, encode(cellet, dialect));
        if (dialect instanceof ChunkDialect) {
            ChunkDialect chunk = (ChunkDialect) dialect;
            if (null != chunk.listener) {
                chunk.listener.onProgress(cellet, chunk);
            }
        }
    }

    public static JSONObject call(String[] cellets) {
        try {
            return new JSONObject().put("type", CALL).put("cellets", new JSONArray(Arrays.asList(cellets)));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static JSONObject answer(String type, String cellet) {
        try {
            return new JSONObject().put("type", type).put("cellet", cellet);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static JSONObject encode(String cellet, Dialect dialect) {
        try {
            JSONObject frame = new JSONObject().put("cellet", cellet);
            if (dialect instanceof ChunkDialect) {
                ChunkDialect chunk = (ChunkDialect) dialect;
                frame.put("type", CHUNK)
                        .put("tracker", chunk.tracker)
                        .put("sign", chunk.getSign())
                        .put("total", chunk.getTotalLength())
                        .put("index", chunk.getChunkIndex())
                        .put("num", chunk.getChunkNum())
                        .put("data", Base64.getEncoder().encodeToString(chunk.data));
            } else {
                ActionDialect action = (ActionDialect) dialect;
                JSONObject params = new JSONObject();
                for (Map.Entry<String, Object> e : action.params.entrySet()) {
                    params.put(e.getKey(), e.getValue());
                }
                frame.put("type", ACTION).put("action", action.getAction()).put("params", params);
            }
            return frame;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The dialect of an action or chunk frame. */
    public static Dialect decode(JSONObject frame) throws JSONException {
        if (CHUNK.equals(frame.getString("type"))) {
            byte[] data = Base64.getDecoder().decode(frame.getString("data"));
            return new ChunkDialect(frame.optString("tracker", null), frame.getString("sign"), frame.getLong("total"),
                    frame.getInt("index"), frame.getInt("num"), data, data.length);
        }
        ActionDialect action = new ActionDialect();
        action.setAction(frame.getString("action"));
        JSONObject params = frame.optJSONObject("params");
        if (null != params) {
            Iterator<String> keys = params.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = params.get(key);
                if (value instanceof Number) {
                    action.params.put(key, ((Number) value).longValue());
                } else if (value instanceof JSONObject) {
                    action.params.put(key, value);
                } else {
                    action.params.put(key, value.toString());
                }
            }
        }
        return action;
    }

    /** Decodes a frame a client received; chunks are kept for ChunkDialect.read. */
    public static Dialect receive(JSONObject frame) throws JSONException {
        Dialect dialect = decode(frame);
        if (dialect instanceof ChunkDialect) {
            ((ChunkDialect) dialect).keep();
        }
        return dialect;
    }
}
