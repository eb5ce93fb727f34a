/*
 * Names numeric status codes, grouped by hundreds: 4xx account and call, 6xx message, 7xx RTC and
 * camera setup, 8xx network, worker and license.
 */
package cube.service;

/**
 * 错误码。
 */
public enum CubeErrorCode {

    Unauthorized(401),
    InvalidAccount(404),
    CallTimeout(408),
    DuplicationException(486),

    NullMessage(600),
    NoReceiver(601),
    ContentError(602),
    OutOfLimit(603),

    RTCInitializeFailed(700),
    CameraOpenFailed(701),
    CreateSessionDescriptionFailed(702),
    SetSessionDescriptionFailed(703),
    ICEConnectionFailed(704),

    NetworkNotReachable(800),
    TransportError(801),
    WorkerStateException(802),
    RegisterTimeout(803),
    LicenseOutDate(804);

    private final int code;

    CubeErrorCode(int code) {
        this.code = code;
    }

    /**
     * 将状态码转为错误码，未知的状态码返回 null 。
     */
    public static CubeErrorCode convertErrorCode(int code) {
        // Linear scan over all constants. No two constants share a code, so at most one matches;
        // for example, 704 gives ICEConnectionFailed and 999 gives null.
        for (CubeErrorCode error : values()) {
            if (error.code == code) {
                return error;
            }
        }
        return null;
    }
}
