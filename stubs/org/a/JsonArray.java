// Stand-in for the SDK's obfuscated copy of org.json: the JSONArray that GroupServiceImpl reads.
package org.a;

public class JsonArray extends a_2 {

    public JsonArray() {
        super();
    }

    public JsonArray add(String value) {
        put(value);
        return this;
    }

    public JsonObject getJsonObject(int index) throws JsonException {
        return (JsonObject) c(index);
    }

    @Override
    public String getString(int index) throws JsonException {
        return d(index);
    }
}
