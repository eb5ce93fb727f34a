// Stands in for MjSip's UserAgentProfile (renamed under cube.sip): who the user agent is and where it registers.
package cube.sip;

public class UserAgentProfile {

    public String user;
    public String displayName;
    public String uaAddress;
    /** host or host:port; without a port the SIP default (5060) applies. */
    public String registrar;
    public String authUser;
    public String authPasswd;
    public String authRealm;
}
