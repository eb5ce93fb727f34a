/*
 * First-in, first-out buffer of outgoing message entities. Every operation locks the same list, so
 * threads can offer and poll concurrently.
 */
package cube.impl.message;

import cube.service.message.MessageEntity;

import java.util.Vector;

/**
 * 消息发送队列。
 */
public class MessageQueue {

    private Vector<MessageEntity> list;

    public MessageQueue() {
        this.list = new Vector<MessageEntity>();
    }

    public void clear() {
        synchronized (this.list) {
            this.list.clear();
        }
    }

    public boolean isEmpty() {
        synchronized (this.list) {
            return this.list.isEmpty();
        }
    }

    public void offer(final MessageEntity message) {
        synchronized (this.list) {
            this.list.add(message);
        }
    }

    public MessageEntity poll() {
        synchronized (this.list) {
            // Returns null when the queue is empty instead of waiting; removing from index 0 keeps
            // insertion order.
            return this.list.isEmpty() ? null : this.list.remove(0);
        }
    }
}
