/*
 * A message about a file. It either wraps a local File, whose name, size and modification time are
 * read live, or carries preset values from presetInfo when no File is set. toJSON adds a file
 * object with those three fields to the base message JSON, plus a url flag when set. A Listener
 * reports transfer progress, failure and completion.
 */
package cube.service.message;

import cube.service.CubeErrorCode;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 文件类型的消息。
 */
public class FileMessage extends MessageEntity {

	private static final long serialVersionUID = 111111111L;
	
	/**
	 * Names ending with this suffix count as thumbnails for isThumb and for the ImageMessage
	 * suffix helpers.
	 */
	protected String THUMB_SUFFIX = ".thumb.jpg";

	/**
	 * 文件。
	 */
	private File file = null;
	
	private String fileName = null;
	
	private long fileSize = 0;
	
	private long lastModified = 0;

	private Listener listener = null;
	
	private String url = null;

	private boolean isUrl = false;
	
	public FileMessage() {
		super(MessageType.File);
	}
	
	protected FileMessage(MessageType type) {
		super(type);
	}
	
	public FileMessage(MessageType type, File file) {
		super(type);
		this.file = file;
	}
	
	protected FileMessage(MessageType type, File file, Receiver receiver, Sender sender) {
		super(type, receiver, sender);
		this.file = file;
	}
	
	public FileMessage(File file) {
		super(MessageType.File);
		this.file = file;
	}
	
	public FileMessage(File file, String receiverId, String senderId) {
		super(MessageType.File, new Receiver(receiverId), new Sender(senderId));
		this.file = file;
	}
	
	/**
	 * 获取文件。
	 * 
	 * @return 返回文件对象。
	 */
	public File getFile() {
		return this.file;
	}
	
	public long getFileLastModified() {
		// A set File always takes precedence over preset values. For a file that does not exist,
		// File.lastModified and File.length both return 0.
		return (null != this.file) ? this.file.lastModified() : this.lastModified;
	}
	
	public long getFileSize() {
		return (null != this.file) ? this.file.length() : this.fileSize;
	}
	
	public String getFileName() {
		return (null != this.file) ? this.file.getName() : this.fileName;
	}
	
	public Listener getListener() {
		return this.listener;
	}
	
	public String getUrl() {
		return this.url;
	}
	
	public boolean isThumb(String fileName) {
		// Plain suffix test: "a.jpg.thumb.jpg" is a thumbnail name, while "a.thumb" is not.
		return fileName.endsWith(this.THUMB_SUFFIX);
	}

	public boolean isUrl() {
		return this.isUrl;
	}
	
	public void presetInfo(String fileName, long fileSize, long lastModified) {
		this.fileName = fileName;
		this.fileSize = fileSize;
		this.lastModified = lastModified;
	}

	/**
	 * 设置文件对象。
	 * 
	 * @param file 指定文件对象。
	 */
	public void setFile(File file) {
		this.file = file;
	}
	
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	
	public void setListener(Listener listener) {
		this.listener = listener;
	}

	public void setUrl(String url) {
		this.url = url;
	}
	
	/**
	 * This overload only sets the flag. toJSON writes "url": true when the flag is set, and toJSON
	 * never writes the url string itself.
	 */
	public void setUrl(boolean isUrl) {
		this.isUrl = isUrl;
	}

	@Override
	public JSONObject toJSON() {
		final JSONObject json = super.toJSON();
		try {
			final JSONObject fileJson = new JSONObject();
			// Uses the same precedence as the getters: the File's own values first, and the preset
			// fields otherwise.
			if (null != this.file) {
				fileJson.put("name", this.file.getName());
				fileJson.put("size", this.file.length());
				fileJson.put("modified", this.file.lastModified());
			}
			else {
				fileJson.put("name", this.fileName);
				fileJson.put("size", this.fileSize);
				fileJson.put("modified", this.lastModified);
			}
			if (this.isUrl) {
				fileJson.put("url", true);
			}
			json.put("file", fileJson);
		} catch (JSONException e) {
			// On error the stack trace is printed, and the json filled up to that point is
			// returned.
			e.printStackTrace();
		}
		return json;
	}

	/**
	 * 文件消息监听器。
	 */
	public interface Listener {

		public void onProgress(FileMessage message, long sent, long total);
		
		public void onFail(CubeErrorCode errorCode);
		
		public void onCompleted(FileMessage message);
	}
}
