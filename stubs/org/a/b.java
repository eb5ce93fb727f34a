// Stand-in for the SDK's obfuscated copy of org.json: b is its JSONException, handing on to Android's org.json.
package org.a;

import org.json.JSONException;

public class b extends JSONException {

    public b(String message) {
        super(message);
    }
}
