/*
 * Message lifecycle states, each with an integer code that is written as "status" in JSON. parse
 * maps a code back to its state.
 */
package cube.service.message;

/**
 * 消息的状态描述。
 */
public enum MessageStatus {

    /**
     * 创建。
     */
    CREATE(0),

    /**
     * 正在发送。
     */
    INPROGRESS(1),

    /**
     * 成功发送。
     */
    SUCCESS(2),

    /**
     * 发送失败。
     */
    FAIL(-1);

    private int code;

    private MessageStatus(int code) {
        this.code = code;
    }

    /**
     * Linear search over the states. An unknown code such as 5 falls back to CREATE, while -1
     * gives FAIL.
     */
    public static MessageStatus parse(int code) {
        MessageStatus status = MessageStatus.CREATE;
        for (MessageStatus ms : MessageStatus.values()) {
            if (ms.code == code) {
                status = ms;
                break;
            }
        }
        return status;
    }

    public int getStatusCode() {
        return this.code;
    }
}
