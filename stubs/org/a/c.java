// Stand-in for the SDK's obfuscated copy of org.json: c is its JSONObject, handing on to Android's org.json.
package org.a;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class c extends JSONObject {

    public c() {
        super();
    }

    public c(String json) throws JsonException {
        super();
        try {
            JSONObject source = new JSONObject(json);
            Iterator<String> keys = source.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                super.put(key, source.get(key));
            }
        } catch (JSONException e) {
            throw error(e);
        }
    }

    public static JsonObject wrap(JSONObject source) throws JsonException {
        try {
            JsonObject target = new JsonObject();
            Iterator<String> keys = source.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                target.putOpt(key, source.opt(key));
            }
            return target;
        } catch (JSONException e) {
            throw error(e);
        }
    }

    static JsonArray wrap(JSONArray source) {
        JsonArray target = new JsonArray();
        for (int i = 0; i < source.length(); ++i) {
            target.put(source.opt(i));
        }
        return target;
    }

    static JsonException error(JSONException e) {
        return (e instanceof JsonException) ? (JsonException) e : new JsonException(e.getMessage());
    }

    public Iterator<?> a() {
        return keys();
    }

    public c a(String key, Object value) throws JsonException {
        try {
            super.put(key, value);
        } catch (JSONException e) {
            throw error(e);
        }
        return this;
    }

    public c a(String key, String value) throws JsonException {
        return a(key, (Object) value);
    }

    public c a(String key, long value) throws JsonException {
        return a(key, (Object) value);
    }

    public c a(String key, boolean value) throws JsonException {
        return a(key, (Object) value);
    }

    public c b(String key, int value) throws JsonException {
        return a(key, (Object) value);
    }

    public boolean b(String key) throws JsonException {
        try {
            return super.getBoolean(key);
        } catch (JSONException e) {
            throw error(e);
        }
    }

    public int d(String key) throws JsonException {
        try {
            return super.getInt(key);
        } catch (JSONException e) {
            throw error(e);
        }
    }

    public a_2 e(String key) throws JsonException {
        try {
            Object value = super.get(key);
            if (value instanceof a_2) {
                return (a_2) value;
            }
            if (value instanceof JSONArray) {
                JsonArray array = wrap((JSONArray) value);
                super.put(key, array);
                return array;
            }
            throw new JsonException("JSONObject[" + key + "] is not a JSONArray.");
        } catch (JSONException e) {
            throw error(e);
        }
    }

    public c f(String key) throws JsonException {
        try {
            Object value = super.get(key);
            if (value instanceof c) {
                return (c) value;
            }
            if (value instanceof JSONObject) {
                JsonObject object = wrap((JSONObject) value);
                super.put(key, object);
                return object;
            }
            throw new JsonException("JSONObject[" + key + "] is not a JSONObject.");
        } catch (JSONException e) {
            throw error(e);
        }
    }

    public long g(String key) throws JsonException {
        try {
            return super.getLong(key);
        } catch (JSONException e) {
            throw error(e);
        }
    }

    public String h(String key) throws JsonException {
        try {
            return super.getString(key);
        } catch (JSONException e) {
            throw error(e);
        }
    }

    public boolean i(String key) {
        return has(key);
    }
}
