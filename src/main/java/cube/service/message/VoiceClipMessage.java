/*
 * Represents a voice clip message that adds a duration to FileMessage. Every constructor passes
 * VoiceClip as the type, and toJSON copies the duration into the parent's "file" object.
 */
package cube.service.message;

import cube.utils.Log;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 语音消息。
 *
 */
public class VoiceClipMessage extends FileMessage {

    private static final long serialVersionUID = 6256672920403489980L;

    /**
     * 语音时长。
     */
    private int duration;

    public VoiceClipMessage() {
        super(MessageType.VoiceClip);
    }

    /**
     * Constructors without a duration argument leave it at Java's default of 0 until setDuration
     * is called.
     */
    public VoiceClipMessage(File file) {
        super(MessageType.VoiceClip, file);
    }

    public VoiceClipMessage(File file, int duration) {
        super(MessageType.VoiceClip, file);
        this.duration = duration;
    }

    public VoiceClipMessage(File file, int duration, Receiver receiver, Sender sender) {
        super(MessageType.VoiceClip, file, receiver, sender);
        this.duration = duration;
    }

    public VoiceClipMessage(File file, int duration, String receiverId, String senderId) {
        super(MessageType.VoiceClip, file, new Receiver(receiverId), new Sender(senderId));
        this.duration = duration;
    }

    public VoiceClipMessage(File file, Receiver receiver, Sender sender) {
        super(MessageType.VoiceClip, file, receiver, sender);
    }

    public VoiceClipMessage(File file, String receiverId, String senderId) {
        super(MessageType.VoiceClip, file, new Receiver(receiverId), new Sender(senderId));
    }

    public int getDuration() {
        return this.duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    @Override
    public JSONObject toJSON() {
        JSONObject json = super.toJSON();
        // A missing "file" object is logged and the JSON is returned without the duration, so no
        // JSONException reaches the caller.
        try {
            JSONObject fileJson = json.getJSONObject("file");
            fileJson.put("duration", this.duration);
        } catch (JSONException e) {
            Log.e(this.getClass(), e.getMessage());
        }

        return json;
    }
}
