/*
 * Receives notice when the Nucleus talk service contacts a server.
 */
package cube.core;

public interface NucleusConnectionListener {
    void onNucleusConnected(String tag, String address);
}
