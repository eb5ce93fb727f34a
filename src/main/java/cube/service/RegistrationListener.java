package cube.service;

/**
 * Get the notification when the registration processed.
 */
public interface RegistrationListener {

    /**
     * Registration is progressing.
     */
    void onRegistrationProgress(Session session);

    /**
     * Registration succeed.
     */
    void onRegistrationSucceed(Session session);

    /**
     * Registration is failed.
     */
    void onRegistrationFailed(Session session, CubeErrorCode errorCode);

    /**
     * Registration was cleared.
     */
    void onRegistrationCleared(Session session);
}
