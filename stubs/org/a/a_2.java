// Stand-in for the SDK's obfuscated copy of org.json, kept for CubeLicense: a_2 is its JSONArray.
package org.a;

import org.json.JSONArray;
import org.json.JSONException;

public class a_2 {

    private final JSONArray array;

    a_2(JSONArray array) {
        this.array = array;
    }

    public int a() {
        return array.length();
    }

    public c c(int index) throws b {
        try {
            return new c(array.getJSONObject(index));
        } catch (JSONException e) {
            throw new b(e.getMessage());
        }
    }
}
