package cube.service.call;

/**
 * Call direction.
 */
public enum CallDirection {

    /**
     * Outgoing direction.
     */
    Outgoing,

    /**
     * Incoming direction.
     */
    Incoming,

    /**
     * No direction.
     */
    None

}
