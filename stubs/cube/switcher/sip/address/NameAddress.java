// Stands in for MjSip's NameAddress (renamed under cube.switcher): a display name with a SipURL.
package cube.switcher.sip.address;

public class NameAddress {

    private String display;
    private SipURL url;

    public NameAddress(String display, SipURL url) {
        this.display = display;
        this.url = url;
    }

    public SipURL getAddress() {
        return this.url;
    }

    @Override
    public String toString() {
        return (this.display != null ? "\"" + this.display + "\" " : "") + "<" + this.url + ">";
    }
}
