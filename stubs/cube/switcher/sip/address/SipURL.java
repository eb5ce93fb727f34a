// Stands in for MjSip's SipURL (renamed under cube.switcher): a sip: address of user, host and port.
package cube.switcher.sip.address;

public class SipURL {

    private String user;
    private String host;
    private int port;

    public SipURL(String user, String host, int port) {
        this.user = user;
        this.host = host;
        this.port = port;
    }

    public String getUserName() {
        return this.user;
    }

    @Override
    public String toString() {
        return "sip:" + (this.user != null ? this.user + "@" : "") + this.host
                + (this.port > 0 ? ":" + this.port : "");
    }
}
