/*
 * Common state and JSON form for every message: type, status, sender, receiver, optional group id,
 * serial number and three timestamps. Construction stamps the send time from the current clock,
 * copies it to the display timestamp, and starts in CREATE status. Identity rests on the send
 * timestamp alone, which equals, hashCode and toString all use. The group and conference checks
 * read the first letter of the group id, or of the receiver id when no group is set. toJSON writes
 * the base fields, and subclasses then extend them.
 */
package cube.service.message;

import cube.service.CubeEngine;
import cube.utils.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 消息实体类基类。
 */
public abstract class MessageEntity extends Entity {

    private static final long serialVersionUID = -8332259669515428299L;

    /**
     * 流水号。
     */
    private int serialNumber;

    /**
     * 消息发送者。
     */
    private Sender sender;

    /**
     * 消息指定的接收者，可以是某个联系人。
     */
    private Receiver receiver;

    /**
     * 消息类型。
     */
    private MessageType type;

    /**
     * 消息当前状态。
     */
    private MessageStatus status;

    /**
     * 消息的发送时间，取 UTC 时间。
     */
    protected long sendTimestamp = 0;

    /**
     * 消息接收时间。
     */
    private long receiveTimestamp = 0;

    /**
     * 主要用来展示在界面上。
     */
    private long timestamp = 0;

    /**
     * 指定群组的 ID 。
     */
    private String groupName = null;

    /**
     * 构造函数。
     */
    public MessageEntity(MessageType type) {
        this.type = type;

        this.status = MessageStatus.CREATE;
        // Send time in milliseconds since the epoch. The receive time stays 0 until
        // setReceiveTimestamp is called.
        this.sendTimestamp = System.currentTimeMillis();

        // The display timestamp starts equal to the send time and can later be changed on its own.
        this.timestamp = this.sendTimestamp;
    }

    /**
     * 构造函数。
     */
    public MessageEntity(MessageType type, Receiver receiver, Sender sender) {
        this.type = type;
        this.receiver = receiver;
        this.sender = sender;

        this.status = MessageStatus.CREATE;
        this.sendTimestamp = System.currentTimeMillis();

        this.timestamp = this.sendTimestamp;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof MessageEntity)) {
            return false;
        }
        final MessageEntity entity = (MessageEntity) obj;
        // Two messages created within the same millisecond compare equal, even when their content
        // differs.
        return entity.sendTimestamp == this.sendTimestamp;
    }

    public String getGroupId() {
        return this.groupName;
    }

    public long getReceiveTimestamp() {
        return this.receiveTimestamp;
    }

    public Receiver getReceiver() {
        return this.receiver;
    }

    public long getSendTimestamp() {
        return this.sendTimestamp;
    }

    public Sender getSender() {
        return this.sender;
    }

    public int getSerialNumber() {
        return this.serialNumber;
    }

    public MessageStatus getStatus() {
        return this.status;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public MessageType getType() {
        return this.type;
    }

    @Override
    public int hashCode() {
        // The cast keeps the low 32 bits of the send time, so equal send times always give equal
        // hashes, which matches equals.
        return (int) this.sendTimestamp;
    }

    /**
     * A non-empty group id decides alone, whatever the receiver is: "c12" is a conference and
     * "g12" is not. With no group, a receiver id starting with "c" counts as a conference.
     */
    public boolean isConferenceMessage() {
        if ((null != this.groupName) && !"".equals(this.groupName)) {
            if (this.groupName.startsWith("c")) {
                return true;
            } else {
                return false;
            }
        } else if (null != this.receiver) {
            if (null != this.receiver.getCubeId()) {
                if (this.receiver.getCubeId().startsWith("c")) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Same decision order as isConferenceMessage, but with the prefix "g".
     */
    public boolean isGroupMessage() {
        if ((null != this.groupName) && !"".equals(this.groupName)) {
            if (this.groupName.startsWith("g")) {
                return true;
            } else {
                return false;
            }
        } else if (null != this.receiver) {
            if (null != this.receiver.getCubeId()) {
                if (this.receiver.getCubeId().startsWith("g")) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * With no sender or no sender id, the message counts as sent by this side. Otherwise the
     * sender id is compared with the cube id of the current CubeEngine session.
     */
    public boolean isSendMessage() {
        return ((null != this.sender) && (null != this.sender.getCubeId())) ?
                this.sender.getCubeId().equals(CubeEngine.getInstance().getSession().getCubeId()) : true;
    }

    public void resetSerialNumber(int number) {
        this.serialNumber = number;
    }

    public void setGroupId(String groupId) {
        this.groupName = groupId;
    }

    public void setReceiveTimestamp(long time) {
        this.receiveTimestamp = time;
    }

    public void setReceiver(Receiver receiver) {
        this.receiver = receiver;
    }

    /**
     * A null id leaves the current receiver in place. setSender(String) has no such check and
     * always builds a new Sender.
     */
    public void setReceiver(String cubeId) {
        if (null != cubeId) {
            this.setReceiver(new Receiver(cubeId));
        }
    }

    public void setSendTimestamp(long timestamp) {
        this.sendTimestamp = timestamp;
    }

    public void setSender(Sender sender) {
        this.sender = sender;
    }

    public void setSender(String cubeId) {
        this.sender = new Sender(cubeId);
    }

    public void setStatus(MessageStatus status) {
        this.status = status;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * 转换为 JSON 数据结构。
     *
     * @return 返回 JSON 数据结构对象。
     */
    @Override
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();

        try {
            // Putting a null value into a JSONObject removes the key, so "from", "to" and "group"
            // are absent when they are unset.
            json.put("type", this.type.getCode());
            json.put("status", this.status.getStatusCode());
            json.put("from", (null != this.sender) ? this.sender.toJSON() : null);
            json.put("to", (null != this.receiver) ? this.receiver.toJSON() : null);
            json.put("group", this.groupName);
            json.put("sn", this.serialNumber);

            // With a group, "to" is replaced by a receiver whose id is the group id. That receiver
            // is either a clone of the current receiver, keeping its display name, or a new
            // Receiver when there is none.
            if (null != this.groupName) {
                final Receiver receiver = (null != this.receiver) ? this.receiver.getClone() : new Receiver(this.groupName);
                receiver.setCubeId(this.groupName);
                json.put("to", receiver.toJSON());
            }

            // Nested time object holding the send, receive and display timestamps in milliseconds.
            final JSONObject time = new JSONObject();
            time.put("send", this.sendTimestamp);
            time.put("receive", this.receiveTimestamp);
            time.put("timestamp", this.timestamp);
            json.put("time", time);
        } catch (JSONException e) {
            // Errors are logged, and the json built so far is returned.
            Log.e(MessageEntity.class, e.getMessage());
        }

        return json;
    }

    @Override
    public String toString() {
        return "" + this.sendTimestamp;
    }
}
