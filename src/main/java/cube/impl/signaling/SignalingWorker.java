/*
 * Contract that SignalingAgent implements and presents in place of its workers. It covers
 * lifecycle (start, register, unregister, stop), outgoing call signaling and listener management
 * for the events a worker emits. Extending ConnectionChangeListener lets connection changes be
 * pushed into a worker.
 */
package cube.impl.signaling;

import android.content.Context;

import cube.core.ConnectionChangeListener;
import cube.impl.media.MediaServiceImpl.MEDIA_OPERATE;

import org.json.JSONObject;

/**
 * 信令任务。
 */
public interface SignalingWorker extends ConnectionChangeListener {

    public void addListener(SignalingListener listener);

    public void removeListener(SignalingListener listener);

    public boolean isWorking();

    public boolean isCalling();

    public boolean start(Context context);

    public boolean register(String name, String server);

    public boolean unregister();

    public void stop();

    public boolean sendInvite(String peerNumber, String sdp);

    public boolean sendAnswer(String callerNumber, String sdp);

    public boolean sendTerminate(String peerId);

    public boolean sendCandidate(String to, JSONObject iceCandidate);

    public boolean sendMediaConsult(String peerId, MEDIA_OPERATE operate);
}
