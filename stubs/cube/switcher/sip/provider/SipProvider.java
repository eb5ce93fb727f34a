// Stands in for MjSip's SipProvider (renamed under cube.switcher): a JAIN-SIP stack listening at viaAddr:port.
package cube.switcher.sip.provider;

import java.util.Properties;

import javax.sip.ListeningPoint;
import javax.sip.SipFactory;

public class SipProvider {

    private static int count = 0;

    private javax.sip.SipStack stack;
    private javax.sip.SipProvider provider;

    /**
     * Unlike MjSip's provider, which runs its own transports, this one opens a JAIN-SIP stack.
     */
    public SipProvider(String viaAddr, int port) {
        Properties properties = new Properties();
        // A new name each time: SipFactory keeps its stacks by name
        properties.setProperty("javax.sip.STACK_NAME", "cube-sip-" + nextCount());
        try {
            this.stack = SipFactory.getInstance().createSipStack(properties);
            ListeningPoint point = this.stack.createListeningPoint(viaAddr, port,
                    SipStack.DefaultTransportProtocols[0]);
            this.provider = this.stack.createSipProvider(point);
        } catch (Exception e) {
            throw new IllegalStateException("SIP stack at " + viaAddr + ":" + port + ": " + e, e);
        }
    }

    private static synchronized int nextCount() {
        return ++count;
    }

    /** The JAIN-SIP provider that UserAgent works through. */
    public javax.sip.SipProvider getJainProvider() {
        return this.provider;
    }

    public void halt() {
        try {
            this.stack.stop();
        } catch (NullPointerException e) {
            // JAIN-SIP fails so when halted before its UDP thread ran; the socket is closed, stop the rest
            this.stack.stop();
        }
    }
}
