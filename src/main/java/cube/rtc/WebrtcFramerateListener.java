package cube.rtc;

/**
 * WebRTC framerate listener.
 */
public interface WebrtcFramerateListener {

    /**
     * Callback function of Webrtc framerate updated.
     *
     * @param framerate Webrtc framerate.
     */
    void onFramerate(float framerate);

}
