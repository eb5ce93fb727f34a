/*
 * Models a video clip message that can be serialized either as the clip itself or as its
 * thumbnail, on top of the file handling in FileMessage. presetInfo accepts a file name in either
 * form, derives both the original and the thumbnail name, and looks up the thumbnail file.
 * getThumbImage sets a one-shot flag. The next toJSON uses that flag to choose which name is
 * serialized, then clears it. Duration, width and height are added to the "file" object of the
 * parent's JSON.
 */
package cube.service.message;

import cube.impl.message.FileTransferUtils;
import cube.utils.Log;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 视频消息。
 *
 */
public class VideoClipMessage extends FileMessage implements Cloneable {

    private static final long serialVersionUID = -2878111896910307862L;

    /**
     * 视频时长。
     */
    private int duration = 0;

    /**
     * 视频宽度。
     */
    private int width = 0;

    /**
     * 视频高度。
     */
    private int height = 0;

    /**
     * 缩略图文件。
     */
    private File thumb = null;

    /**
     * 缩略图 URL 。
     */
    private String thumbUrl;

    /**
     *  当前是否是缩略图消息。
     */
    private boolean isThumb = false;

    /**
     * 原始文件名称。
     */
    private String originalName = null;

    /**
     * 缩略图文件名称。
     */
    private String thumbName = null;

    public VideoClipMessage() {
        super(MessageType.VideoClip);
    }

    public VideoClipMessage(File file) {
        super(MessageType.VideoClip, file);
    }

    public VideoClipMessage(File file, int duration) {
        super(MessageType.VideoClip, file);
        this.duration = duration;
    }

    public VideoClipMessage(File file, int duration, Receiver receiver, Sender sender) {
        super(MessageType.VideoClip, file, receiver, sender);
        this.duration = duration;
    }

    public VideoClipMessage(File file, int duration, String receiverId, String senderId) {
        super(MessageType.VideoClip, file, new Receiver(receiverId), new Sender(senderId));
        this.duration = duration;
    }

    public VideoClipMessage(File file, Receiver receiver, Sender sender) {
        super(MessageType.VideoClip, file, receiver, sender);
    }

    public VideoClipMessage(File file, String receiverId, String senderId) {
        super(MessageType.VideoClip, file, new Receiver(receiverId), new Sender(senderId));
    }

    /**
     * 为文件名称添加缩略图后缀。
     */
    private String addSuffix(String filename) {
        // Adding the suffix is idempotent: a name that the inherited isThumb check already accepts
        // comes back unchanged, so the suffix is never doubled.
        if (!isThumb(filename)) {
            return filename + THUMB_SUFFIX;
        }

        return filename;
    }

    /**
     * 删除缩略图后缀。
     */
    private String removeSuffix(String filename) {
        if (isThumb(filename)) {
            // Keeps only the text before the last occurrence of THUMB_SUFFIX, so anything after
            // that occurrence is dropped along with it.
            return filename.substring(0, filename.lastIndexOf(THUMB_SUFFIX));
        }

        return filename;
    }

    /**
     * 获取视频时长。
     */
    public int getDuration() {
        return this.duration;
    }

    /**
     * 获取视频高度。
     */
    public int getHeight() {
        return this.height;
    }

    /**
     * 获取缩略图文件。
     */
    public File getThumbFile() {
        return this.thumb;
    }

    /**
     * 获取视频缩略图消息。
     */
    public VideoClipMessage getThumbImage() {
        // Returns this same instance, not a copy. The flag stays set until the next toJSON, which
        // consumes it, so call toJSON right after this to get the thumbnail form.
        this.isThumb = true;
        return this;
    }

    public String getThumbUrl() {
        return this.thumbUrl;
    }

    /**
     * 获取视频宽度。
     */
    public int getWidth() {
        return this.width;
    }

    @Override
    public void presetInfo(String fileName, long fileLength, long lastModified) {
        String originalName;
        // Both forms of name yield both names. For a plain name N, thumbName becomes N followed by
        // THUMB_SUFFIX and originalName stays N. For a suffixed name the suffix is stripped to get
        // originalName. Either way, the thumbnail file is looked up by the suffixed name.
        if (this.isThumb(fileName)) {
            this.thumbName = fileName;
            this.setThumbFile(FileTransferUtils.recoverThumb(fileName));
            originalName = this.removeSuffix(fileName);
        }
        else {
            this.thumbName = this.addSuffix(fileName);
            this.setThumbFile(FileTransferUtils.recoverThumb(this.thumbName));
            originalName = fileName;
        }

        this.originalName = originalName;
        // The parent is always given the original name, never the thumbnail name.
        super.presetInfo(originalName, fileLength, lastModified);
    }

    /**
     * 设置视频时长。
     */
    public void setDuration(int duration) {
        this.duration = duration;
    }

    /**
     * 设置视频分辨率。
     */
    public void setResolution(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * 设置缩略图文件。
     */
    public void setThumbFile(File thumb) {
        this.thumb = thumb;
    }

    public void setThumbUrl(String url) {
        this.thumbUrl = url;
    }

    @Override
    public JSONObject toJSON() {
        // Picks the name for this one serialization. Because isThumb is cleared here, a later
        // toJSON falls back to originalName unless getThumbImage is called again.
        if (this.isThumb) {
            this.setFileName(this.thumbName);
            this.isThumb = false;
        }
        else {
            this.setFileName(this.originalName);
        }

        JSONObject json = super.toJSON();
        // If the parent JSON has no "file" object, the JSONException is logged and the JSON is
        // returned without duration, width and height.
        try {
            JSONObject fileJson = json.getJSONObject("file");
            fileJson.put("duration", this.duration);
            fileJson.put("width", this.width);
            fileJson.put("height", this.height);
        } catch (JSONException e) {
            Log.e(this.getClass(), e.getMessage());
        }

        return json;
    }
}
