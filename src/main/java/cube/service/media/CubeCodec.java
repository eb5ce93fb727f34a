/*
 * String constants naming three video codecs and two audio codecs; the values are case-sensitive
 * text, so "opus" is lowercase while the others are uppercase.
 */
package cube.service.media;

public class CubeCodec {

    public static final String VIDEO_H264 = "H264";

    public static final String VIDEO_VP8 = "VP8";

    public static final String VIDEO_VP9 = "VP9";

    public static final String AUDIO_OPUS = "opus";

    public static final String AUDIO_ISAC = "ISAC";
}
