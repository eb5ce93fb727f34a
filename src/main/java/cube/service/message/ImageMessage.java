/*
 * An image file message that also tracks a thumbnail. presetInfo accepts either the original name
 * or the thumbnail name, derives the other by adding or stripping the thumbnail suffix, and
 * rebuilds the thumbnail file from the thumbnail name. getThumbImage sets a one-shot flag so that
 * the next toJSON names the thumbnail instead of the original. toJSON then appends the image width
 * and height to the file JSON.
 */
package cube.service.message;

import cube.impl.message.FileTransferUtils;
import cube.utils.Log;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 图片消息。
 */
public class ImageMessage extends FileMessage implements Cloneable {

	private static final long serialVersionUID = -1183331806331792647L;
	
	public static int THUMB_SIZE = 240;

	/**
	 * 图片的宽度。
	 */
	private int imgWidth = 0;

	/**
	 * 图片的高度。
	 */
	private int imgHeight = 0;

	private File thumb = null;

	private String thumbUrl = null;

	private boolean isThumb = false;

	private String originalName = null;

	private String thumbName = null;

	public ImageMessage() {
		super(MessageType.Image);
	}

	public ImageMessage(File file) {
		super(MessageType.Image, file);
	}

	public ImageMessage(File file, Receiver receiver, Sender sender) {
		super(MessageType.Image, file, receiver, sender);
	}

	public ImageMessage(File file, String receiverId, String senderId) {
		super(MessageType.Image, file, new Receiver(receiverId), new Sender(senderId));
	}

	/**
	 * Idempotent: "a.jpg" becomes "a.jpg.thumb.jpg", and that name comes back unchanged if passed
	 * in again.
	 */
	private String addSuffix(String name) {
		// 如果是缩略图，则不能再加上缩略图
		if (isThumb(name)) {
			return name;
		}
		return name + this.THUMB_SUFFIX;
	}

	private String removeSuffix(String name) {
		// 只有是缩略图，才需要删除后缀名
		if (isThumb(name)) {
			// Cuts at the last occurrence of the suffix, so "a.jpg.thumb.jpg" gives "a.jpg".
			return name.substring(0, name.lastIndexOf(this.THUMB_SUFFIX));
		}
		return name;
	}

	public File getThumbFile() {
		return this.thumb;
	}

	/**
	 * Sets the flag on this same object and returns it; no copy is made.
	 */
	public ImageMessage getThumbImage() {
		this.isThumb = true;
		return this;
	}

	public String getThumbUrl() {
		return this.thumbUrl;
	}

	public void setThumbFile(File thumb) {
		this.thumb = thumb;
	}

	public void setThumbUrl(String url) {
		this.thumbUrl = url;
	}

	@Override
	public void presetInfo(String fileName, long fileSize, long lastModified) {
		// 传递进来的 fileName 可能是缩略图的名字，需要处理
		if (isThumb(fileName)) {
			this.thumbName = fileName;
			// 先设置缩略图，生成文件
			setThumbFile(FileTransferUtils.recoverThumb(fileName));
			// 删除后缀名，生成原图名字
			fileName = removeSuffix(fileName);
		} else {
			// 由原图名字生成缩略图名字，再创建缩略图对象
			this.thumbName = addSuffix(fileName);
			setThumbFile(FileTransferUtils.recoverThumb(this.thumbName));
		}
		this.originalName = fileName;
		super.presetInfo(fileName, fileSize, lastModified);
	}

	public void setImageSize(int width, int height) {
		this.imgWidth = width;
		this.imgHeight = height;
	}

	@Override
	public JSONObject toJSON() {
		// The flag is cleared after one use, so only the first toJSON after getThumbImage uses
		// thumbName. The chosen name appears in the JSON only when no File is set, because
		// FileMessage.toJSON prefers the File's own name.
		if (this.isThumb) {
			setFileName(this.thumbName);
			this.isThumb = false;
		} else {
			// Before presetInfo is called, originalName is null, so this clears any name set
			// earlier through setFileName.
			setFileName(this.originalName);
		}

		final JSONObject json = super.toJSON();

		try {
			final JSONObject fileJson = json.getJSONObject("file");
			fileJson.put("width", this.imgWidth);
			fileJson.put("height", this.imgHeight);
		} catch (JSONException e) {
			Log.e(this.getClass(), e.getMessage());
		}

		return json;
	}
}
