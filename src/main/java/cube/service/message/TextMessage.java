/*
 * A plain text message: the base message fields plus a content string, which is added as "content"
 * to the base JSON.
 */
package cube.service.message;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 文本消息。
 */
public class TextMessage extends MessageEntity {

	private static final long serialVersionUID = 6102980231566452046L;
	
	/**
	 * 消息内容。
	 */
	private String content;
	
	/**
	 * 构造函数。
	 */
	public TextMessage() {
		super(MessageType.Text);
	}
	
	/**
	 * 构造函数。
	 * 
	 * @param content 指定消息文本内容。
	 */
	public TextMessage(String content) {
		super(MessageType.Text);
		this.content = content;
	}
	
	/**
	 * 构造函数。
	 * 
	 * @param content 指定消息文本内容。
	 * @param receiver 指定消息接收者。
	 * @param sender 指定消息发送者。
	 */
	public TextMessage(String content, Receiver receiver, Sender sender) {
		super(MessageType.Text, receiver, sender);
		this.content = content;
	}
	
	/**
	 * Wraps the ids in a new Receiver and Sender. The other constructors either leave the peers
	 * null or take them ready-made.
	 */
	public TextMessage(String content, String receiverId, String senderId) {
		super(MessageType.Text, new Receiver(receiverId), new Sender(senderId));
		this.content = content;
	}
	
	/**
	 * 获取消息文本内容。
	 * 
	 * @return 返回消息文本内容。
	 */
	public String getContent() {
		return this.content;
	}
	
	/**
	 * 设置消息文本内容。
	 * 
	 * @param content 指定消息的文本内容。
	 */
	public void setContent(String content) {
		this.content = content;
	}
	
	@Override
	public JSONObject toJSON() {
		final JSONObject json = super.toJSON();
		try {
			// Per JSONObject.put, a null content removes the key rather than writing null. On
			// error the trace is printed, and the partial json is returned.
			json.put("content", this.content);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}
}
