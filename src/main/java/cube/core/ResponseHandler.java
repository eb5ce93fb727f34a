/*
 * Callback receiving a numeric code and JSON object for a response.
 */
package cube.core;

import org.json.JSONObject;

public interface ResponseHandler {
    void onResponse(int code, JSONObject response);
}
