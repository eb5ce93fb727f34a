/*
 * Base peer holding only a Cube identifier, null until given by the constructor or setCubeId;
 * subclasses such as CallPeer add their fields to it.
 */
package cube.service.call;

import java.io.Serializable;

public class Peer implements Serializable, Cloneable {

    private static final long serialVersionUID = -1748524757078550718L;

    private String cubeId = null;

    public Peer() {
    }

    public Peer(String cubeId) {
        this.cubeId = cubeId;
    }

    public String getCubeId() {
        return this.cubeId;
    }

    public void setCubeId(String cubeId) {
        this.cubeId = cubeId;
    }

}
