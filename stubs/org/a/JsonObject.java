// Stand-in for the SDK's obfuscated copy of org.json: the JSONObject that GroupServiceImpl reads.
package org.a;

public class JsonObject extends c {

    public JsonObject() {
        super();
    }

    public JsonObject(String json) throws JsonException {
        super(json);
    }

    public boolean hasKey(String key) {
        return has(key);
    }

    @Override
    public int getInt(String key) throws JsonException {
        return d(key);
    }

    @Override
    public long getLong(String key) throws JsonException {
        return g(key);
    }

    @Override
    public String getString(String key) throws JsonException {
        return h(key);
    }

    @Override
    public boolean getBoolean(String key) throws JsonException {
        return b(key);
    }

    public JsonArray getJsonArray(String key) throws JsonException {
        return (JsonArray) e(key);
    }

    public JsonObject getJsonObject(String key) throws JsonException {
        return (JsonObject) f(key);
    }

    public JsonObject put(String key, String value) throws JsonException {
        a(key, (Object) value);
        return this;
    }

    public JsonObject put(String key, JsonArray value) throws JsonException {
        a(key, (Object) value);
        return this;
    }
}
