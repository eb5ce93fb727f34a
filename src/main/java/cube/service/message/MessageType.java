/*
 * Message kinds, each paired with the lowercase code that is written as "type" in message JSON.
 * parse maps a code back to its kind.
 */
package cube.service.message;

/**
 * 消息类型。
 */
public enum MessageType {

    /**
     * 文本消息。
     */
    Text("text"),

    /**
     * 文件消息。
     */
    File("file"),

    /**
     * 图片消息。
     */
    Image("image"),

    /**
     * 语音剪辑。
     */
    VoiceClip("voice"),

    /**
     * 视频剪辑。
     */
    VideoClip("video"),

    /**
     * 自定义消息。
     */
    Custom("custom");

    private String code;

    private MessageType(String code) {
        this.code = code;
    }

    /**
     * Codes must match exactly and in lowercase. An unknown code such as "Text" returns null, and
     * a null code throws NullPointerException from code.equals.
     */
    public static MessageType parse(String code) {
        return code.equals("text") ? MessageType.Text :
                code.equals("file") ? MessageType.File :
                        code.equals("image") ? MessageType.Image :
                                code.equals("voice") ? MessageType.VoiceClip :
                                        code.equals("video") ? MessageType.VideoClip :
                                                code.equals("custom") ? MessageType.Custom : null;
    }

    public String getCode() {
        return this.code;
    }
}
