/*
 * Callbacks for a message that was sent, failed with an error code, or was received.
 */
package cube.service.message;

import cube.service.CubeErrorCode;

/**
 * Message Listener 。
 */
public interface MessageListener {

    void onSent(MessageEntity message);

    void onFailed(MessageEntity message, CubeErrorCode errorCode);

    void onReceived(MessageEntity message);
}
