/*
 * Sends messages and queries history, with results going to a MessageHistoryListener. It also
 * manages MessageListener registrations and lets pending file messages be listed, accepted or
 * rejected.
 */
package cube.service.message;

import java.util.List;

/**
 * Message Service 。
 */
public interface MessageService {

    boolean queryMessageHistory(long index, long block, String remote, int begin, int end, MessageHistoryListener listener);

    boolean sendMessage(MessageEntity message);

    void addMessageListener(MessageListener listener);

    void removeMessageListener(MessageListener listener);

    List<FileMessage> getPendingFileMessages();

    boolean acceptMessage(FileMessage message);

    boolean rejectMessage(FileMessage message);
}
