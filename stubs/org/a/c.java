// Stand-in for the SDK's obfuscated copy of org.json, kept for CubeLicense: c is its JSONObject.
package org.a;

import org.json.JSONException;
import org.json.JSONObject;

public class c {

    private final JSONObject json;

    public c(String source) throws b {
        try {
            json = new JSONObject(source);
        } catch (JSONException e) {
            throw new b(e.getMessage());
        }
    }

    c(JSONObject json) {
        this.json = json;
    }

    public int d(String key) throws b {
        try {
            return json.getInt(key);
        } catch (JSONException e) {
            throw new b(e.getMessage());
        }
    }

    public a_2 e(String key) throws b {
        try {
            return new a_2(json.getJSONArray(key));
        } catch (JSONException e) {
            throw new b(e.getMessage());
        }
    }

    public c f(String key) throws b {
        try {
            return new c(json.getJSONObject(key));
        } catch (JSONException e) {
            throw new b(e.getMessage());
        }
    }

    public long g(String key) throws b {
        try {
            return json.getLong(key);
        } catch (JSONException e) {
            throw new b(e.getMessage());
        }
    }

    public String h(String key) throws b {
        try {
            return json.getString(key);
        } catch (JSONException e) {
            throw new b(e.getMessage());
        }
    }

    public boolean i(String key) {
        return json.has(key);
    }
}
