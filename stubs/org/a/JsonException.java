// Stand-in for the SDK's obfuscated copy of org.json: the JSONException that GroupServiceImpl catches.
package org.a;

public class JsonException extends b {

    public JsonException(String message) {
        super(message);
    }
}
