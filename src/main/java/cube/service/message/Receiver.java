/*
 * A message recipient: a Peer identified by its cube id, with an optional display name. It can be
 * converted to JSON and can copy itself.
 */
package cube.service.message;

import cube.service.call.Peer;
import cube.utils.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 消息的接收者。
 */
public class Receiver extends Peer {

    private static final long serialVersionUID = 2117016670654658923L;

    private String displayName;

    public Receiver(String cubeId) {
        super(cubeId);
    }

    public Receiver(String cubeId, String displayName) {
        super(cubeId);
        this.displayName = displayName;
    }

    /**
     * Uses Object.clone, which makes a shallow field copy. If CloneNotSupportedException is
     * thrown, the trace is printed and null is returned.
     */
    public Receiver getClone() {
        Receiver receiver = null;
        try {
            receiver = (Receiver) clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return receiver;
    }

    public String getDisplayName() {
        return this.displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /**
     * 将接收者对象转为 JSON 结构。
     */
    public JSONObject toJSON() {
        // The cube id goes under "name", and displayName is added only when set. For example, the
        // result is {"name":"u1"} or {"name":"u1","displayName":"D"}.
        final JSONObject json = new JSONObject();

        try {
            json.put("name", this.getCubeId());
            if (null != this.displayName) {
                json.put("displayName", this.displayName);
            }
        } catch (JSONException e) {
            Log.e(Receiver.class, e.getMessage());
        }

        return json;
    }
}
