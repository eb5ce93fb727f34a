package cube.service.media;

/**
 * 视频记录监听。
 */
public interface VideoRecordListener {
}
