/*
 * Holds engine settings in memory with defaults: QVGA video size, transport protocol 0, SIP off,
 * hardware decoding off, and null resource directory and codecs. Each setter stores its value as
 * given, except setVideoSize.
 */
package cube.service;

import cube.service.media.VideoSize;

/**
 * 引擎配置。
 */
public class CubeConfig {

    private VideoSize videoSize = VideoSize.QVGA;

    /** 文件传输协议：0 节点，1 HTTP 。 */
    private int transportProtocol = 0;

    private boolean supportSip = false;

    private String resourceDir = null;

    private String audioCodec = null;

    private String videoCodec = null;

    private boolean hardwareDecoding = false;

    public CubeConfig() {
    }

    public VideoSize getVideoSize() {
        return videoSize;
    }

    public void setVideoSize(VideoSize videoSize) {
        // A null size is ignored, so getVideoSize never returns null.
        if (null != videoSize) {
            this.videoSize = videoSize;
        }
    }

    public int getTransportProtocol() {
        return transportProtocol;
    }

    /**
     * Any int is stored. No check limits it to the 0 and 1 described above.
     */
    public void setTransportProtocol(int transportProtocol) {
        this.transportProtocol = transportProtocol;
    }

    public boolean isSupportSip() {
        return supportSip;
    }

    public void setSupportSip(boolean supportSip) {
        this.supportSip = supportSip;
    }

    public String getResourceDir() {
        return resourceDir;
    }

    /**
     * Only stores the string. Unlike CubePreferences.setResourcePath, it creates no directories.
     */
    public void setResourceDir(String resourceDir) {
        this.resourceDir = resourceDir;
    }

    public String getAudioCodec() {
        return audioCodec;
    }

    public void setAudioCodec(String audioCodec) {
        this.audioCodec = audioCodec;
    }

    public String getVideoCodec() {
        return videoCodec;
    }

    public void setVideoCodec(String videoCodec) {
        this.videoCodec = videoCodec;
    }

    public boolean isHardwareDecoding() {
        return hardwareDecoding;
    }

    public void setHardwareDecoding(boolean hardwareDecoding) {
        this.hardwareDecoding = hardwareDecoding;
    }
}
