package cube.service.message;

import cube.service.call.Peer;
import cube.utils.Log;

import org.a.b;
import org.a.c;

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
    public c toJSON() {
        final c json = new c();

        try {
            json.a("name", (Object) this.getCubeId());
            if (null != this.displayName) {
                json.a("displayName", (Object) this.displayName);
            }
        } catch (b e) {
            Log.e(Sender.class, e.getMessage());
        }

        return json;
    }
}
