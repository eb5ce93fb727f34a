// Stand-in for the SDK's obfuscated copy of org.json, kept for CubeLicense: b is its JSONException.
package org.a;

import org.json.JSONException;

public class b extends JSONException {

    public b(String message) {
        super(message);
    }
}
