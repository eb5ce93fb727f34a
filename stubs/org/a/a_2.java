// Stand-in for the SDK's obfuscated copy of org.json: a_2 is its JSONArray, handing on to Android's org.json.
package org.a;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class a_2 extends JSONArray {

    public a_2() {
        super();
    }

    public int a() {
        return length();
    }

    public a_2 a(Object value) {
        put(value);
        return this;
    }

    public c c(int index) throws JsonException {
        try {
            Object value = get(index);
            if (value instanceof c) {
                return (c) value;
            }
            if (value instanceof JSONObject) {
                JsonObject object = c.wrap((JSONObject) value);
                put(index, object);
                return object;
            }
            throw new JsonException("JSONArray[" + index + "] is not a JSONObject.");
        } catch (JSONException e) {
            throw c.error(e);
        }
    }

    public String d(int index) throws JsonException {
        try {
            return super.getString(index);
        } catch (JSONException e) {
            throw c.error(e);
        }
    }
}
