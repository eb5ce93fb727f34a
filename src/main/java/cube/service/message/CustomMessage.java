/*
 * A custom message whose content lives entirely in the inherited attribute map. The reserved key
 * _body_ holds the body text, and every other key is a header. Constructors set type Custom and
 * can also set the body or the peers. toJSON extends the base message JSON with a header object
 * built from all non-body attributes, plus a body string when one is present. copy pulls every
 * attribute of another CustomMessage into this one.
 */
package cube.service.message;

import cube.utils.Log;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户自定义消息。此类对象与 JSON 之间可以互转。<code>_body_</code> 将作为消息体正文被保存。
 */
public class CustomMessage extends MessageEntity {

    private static final long serialVersionUID = 4532962384850467011L;

    /**
     * Reserved attribute key for the body. setHeader with this name overwrites the body, and
     * toJSON keeps this key out of the header object.
     */
    private static final String BODY = "_body_";

    public CustomMessage() {
        super(MessageType.Custom);
    }

    public CustomMessage(Receiver receiver, Sender sender) {
        super(MessageType.Custom, receiver, sender);
    }

    public CustomMessage(String body) {
        super(MessageType.Custom);
        this.addAttribute(BODY, body);
    }

    public CustomMessage(String receiverId, String senderId) {
        super(MessageType.Custom, new Receiver(receiverId), new Sender(senderId));
    }

    /**
     * 同步一个已有对象数据。
     *
     * @param message 被同步的消息实例。
     */
    protected void copy(CustomMessage message) {
        // Every attribute value is cast to String, so a non-string value in the source map throws
        // ClassCastException. Keys that already exist here are overwritten, and the others are
        // kept.
        Iterator<Map.Entry<String, Object>> iter = message.getAttributes().entrySet().iterator();
        Map.Entry<String, Object> entry = null;
        String key = null;
        String value = null;
        while (iter.hasNext()) {
            entry = iter.next();
            key = entry.getKey();
            value = (String) entry.getValue();
            if (key.equals(BODY)) {
                this.addAttribute(BODY, value);
            } else {
                this.addAttribute(key, value);
            }
        }
    }

    /**
     * 获得消息体内容。
     *
     * @return 返回消息体内容。
     */
    public String getBody() {
        // Returns null when no body has been set.
        return this.getAttributeAsString(BODY);
    }

    /**
     * 通过属性名得到头部数据。
     *
     * @param name 指定头部属性名。
     * @return 返回指定的头部内容。
     */
    public String getHeader(String name) {
        return this.getAttributeAsString(name);
    }

    /**
     * 检测消息体是否有内容。
     *
     * @return 如果有内容返回 {@literal true} 。
     */
    public boolean hasBody() {
        return this.hasAttribute(BODY);
    }

    /**
     * 设置消息体内容。
     *
     * @param body 指定消息体内容。
     */
    public void setBody(String body) {
        this.addAttribute(BODY, body);
    }

    /**
     * 设置消息头部属性。
     *
     * @param name  指定属性名。
     * @param value 指定属性值。
     */
    public void setHeader(String name, String value) {
        this.addAttribute(name, value);
    }

    /**
     * 转换为 JSON 数据结构。
     *
     * @return 返回 JSON 数据结构对象。
     */
    @Override
    public JSONObject toJSON() {
        final JSONObject json = super.toJSON();

        try {
            // 设置 Header 。
            JSONObject header = new JSONObject();
            Iterator<Map.Entry<String, Object>> iter = this.getAttributes().entrySet().iterator();
            Map.Entry<String, Object> entry = null;
            String key = null;

            while (iter.hasNext()) {
                entry = iter.next();
                key = entry.getKey();

                // Body 数据跳过。
                if (key.equals(BODY)) {
                    continue;
                }

                // Header values are cast to String. For example, attributes {_body_:"hi", k:"v"}
                // give header {k:"v"} and body "hi".
                header.put(key, (String) entry.getValue());
            }
            // The header object is always written, even when it is empty.
            json.put("header", header);

            // 设置 Body 。
            if (this.hasAttribute(BODY)) {
                json.put("body", this.getAttributeAsString(BODY));
            }
        } catch (JSONException e) {
            // A JSON error is logged, and the json filled up to that point is still returned.
            Log.e(this.getClass(), e.getMessage());
        }

        return json;
    }
}
