/*
 * Single callback that reports the recording volume as an int while a voice clip is recorded.
 */
package cube.service.media;

/**
 * 语音记录监听。
 */
public interface VoiceRecordListener {

    void onVolumeChange(int value);
}
