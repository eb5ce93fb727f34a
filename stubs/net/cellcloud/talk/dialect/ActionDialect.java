// Stand-in for Cell Cloud's ActionDialect: an action name with named String, long or JSON parameters.
package net.cellcloud.talk.dialect;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ActionDialect extends Dialect {

    private String action = null;

    // Values are String, Long or JSONObject.
    final Map<String, Object> params = new LinkedHashMap<>();

    public ActionDialect() {
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getAction() {
        return this.action;
    }

    public void appendParam(String name, String value) {
        this.params.put(name, value);
    }

    public void appendParam(String name, long value) {
        this.params.put(name, value);
    }

    public void appendParam(String name, JSONObject value) {
        this.params.put(name, value);
    }

    public String getParamAsString(String name) {
        Object value = this.params.get(name);
        return (null != value) ? value.toString() : null;
    }

    public JSONObject getParamAsJSON(String name) throws JSONException {
        Object value = this.params.get(name);
        if (null == value) {
            return null;
        }
        if (value instanceof JSONObject) {
            return (JSONObject) value;
        }
        if (value instanceof String) {
            return new JSONObject((String) value);
        }
        throw new JSONException("Param '" + name + "' is not a JSON object");
    }
}
