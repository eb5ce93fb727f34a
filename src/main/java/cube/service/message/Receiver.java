package cube.service.message;

import cube.service.call.Peer;
import cube.utils.Log;

import org.a.b;
import org.a.c;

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
    public c toJSON() {
        final c json = new c();

        try {
            json.a("name", (Object) this.getCubeId());
            if (null != this.displayName) {
                json.a("displayName", (Object) this.displayName);
            }
        } catch (b e) {
            Log.e(Receiver.class, e.getMessage());
        }

        return json;
    }
}
