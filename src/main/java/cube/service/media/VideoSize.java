/*
 * Fixed set of video resolutions, each storing a width and height in pixels. SMART stores -1 for
 * both.
 */
package cube.service.media;

/**
 * 视频分辨率。
 */
public enum VideoSize {

    /**
     * 128*96
     */
    SQCIF(128, 96),

    /**
     * 160*120
     */
    QQVGA(160, 120),

    /**
     * 320*240
     */
    QVGA(320, 240),

    /**
     * 352*288
     */
    CIF(352, 288),

    /**
     * 640*480
     */
    VGA(640, 480),

    /**
     * 800*600
     */
    SVGA(800, 600),

    /**
     * 960*720
     */
    HD(960, 720),

    /**
     * 1024*768
     */
    XGA(1024, 768),

    /**
     * 1280*1024
     */
    SXGA(1280, 1024),

    /**
     * 1600*1200
     */
    UXGA(1600, 1200),

    /**
     * 400*240
     */
    WQVGA(400, 240),

    /**
     * 512*288
     */
    WCIF(512, 288),

    /**
     * 800*480
     */
    WVGA(800, 480),

    /**
     * 1024*600
     */
    WSVGA(1024, 600),

    /**
     * 1280*720
     */
    WHD(1280, 720),

    /**
     * 1280*768
     */
    WXGA(1280, 768),

    /**
     * 1920*1200
     */
    WUXGA(1920, 1200),

    /**
     * 768*432
     */
    W432P(768, 432),

    /**
     * 768*480
     */
    W480P(768, 480),

    /**
     * 智能
     */
    SMART(-1, -1)
    ;

    /**
     * Width in pixels, or -1 for SMART.
     */
    private int width;

    private int height;

    private VideoSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Adding 0.0f forces float division. VGA gives 640/480 = 1.333, and SMART gives -1/-1 = 1.0.
     */
    public float getAspectRatio() {
        return (width + 0.0f) / (height + 0.0f);
    }

    public int getHeight() {
        return this.height;
    }

    public int getWidth() {
        return this.width;
    }
}
