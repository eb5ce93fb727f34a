/*
 * Callback through which SignalingAgent announces each change of its signaling mode.
 */
package cube.impl.signaling;

public interface AgentListener {

    public void onModeChanged(int mode);
}
