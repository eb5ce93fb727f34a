/*
 * A message author: a Peer identified by its cube id with an optional display name. It is written
 * to JSON in the same shape as Receiver.
 */
package cube.service.message;

import cube.service.call.Peer;
import cube.utils.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 消息的发送者。
 */
public class Sender extends Peer {

    private static final long serialVersionUID = -9061254626600082309L;

    private String displayName;

    public Sender(String cubeId) {
        super(cubeId);
    }

    public Sender(String cubeId, String displayName) {
        super(cubeId);
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return this.displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /**
     * 将发送者对象转为 JSON 结构。
     */
    public JSONObject toJSON() {
        final JSONObject json = new JSONObject();

        try {
            // Writes the cube id under "name" and adds the display name only when it is non-null.
            // Unlike Receiver, this class has no clone helper.
            json.put("name", this.getCubeId());
            if (null != this.displayName) {
                json.put("displayName", this.displayName);
            }
        } catch (JSONException e) {
            Log.e(Sender.class, e.getMessage());
        }

        return json;
    }
}
