/*
 * Callback that delivers one page of message history with a peer, along with the query's index,
 * total, start, length and order.
 */
package cube.service.message;

import java.util.List;

/**
 * Message History Listener 。
 */
public interface MessageHistoryListener {

    void onHistory(long index, long total, String peer, int start, int length, int order, List<MessageEntity> messages);
}
