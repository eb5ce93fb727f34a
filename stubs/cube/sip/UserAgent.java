// Stands in for MjSip's UserAgent (renamed under cube.sip): registration and one call at a time, on JAIN-SIP.
package cube.sip;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.ListeningPoint;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipFactory;
import javax.sip.SipListener;
import javax.sip.SipProvider;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.address.Address;
import javax.sip.address.AddressFactory;
import javax.sip.address.SipURI;
import javax.sip.address.URI;
import javax.sip.header.AuthorizationHeader;
import javax.sip.header.CSeqHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.header.ProxyAuthorizationHeader;
import javax.sip.header.ToHeader;
import javax.sip.header.ViaHeader;
import javax.sip.message.Message;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;

import gov.nist.javax.sip.SipStackExt;
import gov.nist.javax.sip.clientauthutils.AccountManager;
import gov.nist.javax.sip.clientauthutils.AuthenticationHelper;
import gov.nist.javax.sip.clientauthutils.UserCredentials;

import cube.switcher.sip.address.NameAddress;
import cube.switcher.sip.address.SipURL;

public class UserAgent implements SipListener {

    private static final int IDLE = 0;
    private static final int OUTGOING = 1;  // INVITE sent, no final answer yet
    private static final int INCOMING = 2;  // INVITE received, not answered yet
    private static final int ACCEPTED = 3;  // 200 OK sent, waiting for the ACK
    private static final int ACTIVE = 4;

    private static final Random random = new Random();

    private SipProvider provider;
    private UserAgentProfile profile;
    private UserAgentListener listener;

    private AddressFactory addresses;
    private HeaderFactory headers;
    private MessageFactory messages;
    private AuthenticationHelper auth;

    private Timer timer = new Timer(true);
    private TimerTask renewal;
    private int expires;
    private int renew;
    private CallIdHeader registerCallId;
    private long registerCSeq = 0;

    private int state = IDLE;
    private ClientTransaction inviteClient;
    private ServerTransaction inviteServer;
    private Dialog dialog;
    private String localTag;

    public UserAgent(cube.switcher.sip.provider.SipProvider sipProvider, UserAgentProfile profile,
            UserAgentListener listener) {
        this.provider = sipProvider.getJainProvider();
        this.profile = profile;
        this.listener = listener;
        try {
            SipFactory factory = SipFactory.getInstance();
            this.addresses = factory.createAddressFactory();
            this.headers = factory.createHeaderFactory();
            this.messages = factory.createMessageFactory();
            this.auth = ((SipStackExt) this.provider.getSipStack())
                    .getAuthenticationHelper(new Credentials(), this.headers);
            this.provider.addSipListener(this);
        } catch (Exception e) {
            throw new IllegalStateException("SIP user agent: " + e, e);
        }
    }

    /** Registers now and again every renew seconds (sooner if the registrar grants less); no keep-alives. */
    public synchronized void loopRegister(int expires, int renew, long keepaliveTime) {
        // keepaliveTime is never read here, whereas MjSip's loopRegister also starts sending
        // keep-alive packets when that time is above zero.
        this.expires = expires;
        this.renew = renew;
        this.register(expires);
    }

    /** Removes all of the user's bindings at the registrar (Contact: *, Expires: 0). */
    public synchronized void unregisterall() {
        this.expires = 0;
        if (this.renewal != null) {
            this.renewal.cancel();
            this.renewal = null;
        }
        this.register(0);
    }

    public synchronized void call(NameAddress callee, String sdp) {
        if (this.state != IDLE) {
            return;
        }
        try {
            Address to = this.addresses.createAddress(callee.toString());
            Request request = this.newRequest(Request.INVITE, to.getURI(), to, 1L, this.provider.getNewCallId());
            request.addHeader(this.contact());
            request.setContent(sdp, this.headers.createContentTypeHeader("application", "sdp"));
            this.inviteClient = this.provider.getNewClientTransaction(request);
            this.state = OUTGOING;
            this.inviteClient.sendRequest();
        } catch (Exception e) {
            this.state = IDLE;
            this.listener.onUaCallFailed(this, e.toString());
        }
    }

    public synchronized void accept(String sdp) {
        if (this.state != INCOMING) {
            return;
        }
        try {
            Response ok = this.messages.createResponse(Response.OK, this.inviteServer.getRequest(),
                    this.headers.createContentTypeHeader("application", "sdp"), sdp);
            ((ToHeader) ok.getHeader(ToHeader.NAME)).setTag(this.localTag);
            ok.addHeader(this.contact());
            this.inviteServer.sendResponse(ok);
            this.dialog = this.inviteServer.getDialog();
            this.state = ACCEPTED;
        } catch (Exception e) {
            warn("accept", e);
        }
    }

    /** BYE for a call that is up, CANCEL for an outgoing one still ringing, 603 for an unanswered incoming one. */
    public synchronized void hangup() {
        try {
            if (this.state == OUTGOING) {
                this.provider.getNewClientTransaction(this.inviteClient.createCancel()).sendRequest();
            } else if (this.state == INCOMING) {
                Response decline = this.messages.createResponse(Response.DECLINE, this.inviteServer.getRequest());
                ((ToHeader) decline.getHeader(ToHeader.NAME)).setTag(this.localTag);
                this.inviteServer.sendResponse(decline);
            } else if (this.state == ACCEPTED || this.state == ACTIVE) {
                this.bye(this.dialog);
            }
        } catch (Exception e) {
            warn("hangup", e);
        }
        this.state = IDLE;
    }

    @Override
    public synchronized void processRequest(RequestEvent event) {
        Request request = event.getRequest();
        String method = request.getMethod();
        try {
            if (method.equals(Request.ACK)) {
                if (this.state == ACCEPTED && event.getDialog() == this.dialog) {
                    this.state = ACTIVE;
                    this.listener.onUaCallConfirmed(this);
                }
                return;
            }
            ServerTransaction tx = event.getServerTransaction();
            if (tx == null) {
                tx = this.provider.getNewServerTransaction(request);
            }
            if (method.equals(Request.INVITE)) {
                this.incoming(tx, request);
            } else if (method.equals(Request.BYE)) {
                tx.sendResponse(this.messages.createResponse(Response.OK, request));
                if ((this.state == ACCEPTED || this.state == ACTIVE) && event.getDialog() == this.dialog) {
                    this.state = IDLE;
                    this.listener.onUaCallClosed(this);
                }
            } else if (method.equals(Request.CANCEL)) {
                tx.sendResponse(this.messages.createResponse(Response.OK, request));
                if (this.state == INCOMING) {
                    Response terminated = this.messages.createResponse(Response.REQUEST_TERMINATED,
                            this.inviteServer.getRequest());
                    ((ToHeader) terminated.getHeader(ToHeader.NAME)).setTag(this.localTag);
                    this.inviteServer.sendResponse(terminated);
                    this.state = IDLE;
                    this.listener.onUaCallCancelled(this);
                }
            } else {
                tx.sendResponse(this.messages.createResponse(Response.NOT_IMPLEMENTED, request));
            }
        } catch (Exception e) {
            warn(method, e);
        }
    }

    @Override
    public synchronized void processResponse(ResponseEvent event) {
        Response response = event.getResponse();
        ClientTransaction tx = event.getClientTransaction();
        if (tx == null) {
            return;
        }
        int code = response.getStatusCode();
        Request request = tx.getRequest();
        try {
            if ((code == Response.UNAUTHORIZED || code == Response.PROXY_AUTHENTICATION_REQUIRED)
                    && request.getHeader(AuthorizationHeader.NAME) == null
                    && request.getHeader(ProxyAuthorizationHeader.NAME) == null) {
                // First challenge: answer it once with digest credentials
                ClientTransaction retry = this.auth.handleChallenge(response, tx, this.provider, 5, true);
                if (tx == this.inviteClient) {
                    this.inviteClient = retry;
                } else if (request.getMethod().equals(Request.REGISTER)) {
                    this.registerCSeq = ((CSeqHeader) retry.getRequest().getHeader(CSeqHeader.NAME)).getSeqNumber();
                }
                retry.sendRequest();
                return;
            }
            if (request.getMethod().equals(Request.REGISTER)) {
                this.registered(request, response);
            } else if (tx == this.inviteClient) {
                this.answered(event.getDialog(), response);
            }
        } catch (Exception e) {
            warn(request.getMethod() + " " + code, e);
        }
    }

    @Override
    public synchronized void processTimeout(TimeoutEvent event) {
        if (event.isServerTransaction()) {
            return;
        }
        ClientTransaction tx = event.getClientTransaction();
        if (tx == this.inviteClient && this.state == OUTGOING) {
            this.state = IDLE;
            this.listener.onUaCallFailed(this, "Timeout");
        } else if (tx.getRequest().getMethod().equals(Request.REGISTER) && tx.getRequest().getExpires().getExpires() > 0) {
            this.listener.onUaRegistrationFailed(this, "Timeout");
            this.scheduleRegister(this.renew);
        }
    }

    @Override
    public void processIOException(IOExceptionEvent event) {
    }

    @Override
    public void processTransactionTerminated(TransactionTerminatedEvent event) {
    }

    @Override
    public void processDialogTerminated(DialogTerminatedEvent event) {
    }

    private void register(int expires) {
        try {
            if (this.registerCallId == null) {
                this.registerCallId = this.provider.getNewCallId();
            }
            URI registrar = this.addresses.createURI("sip:" + this.profile.registrar);
            Request request = this.newRequest(Request.REGISTER, registrar, null, ++this.registerCSeq, this.registerCallId);
            request.addHeader(expires > 0 ? this.contact() : this.headers.createContactHeader());
            request.addHeader(this.headers.createExpiresHeader(expires));
            this.provider.getNewClientTransaction(request).sendRequest();
        } catch (Exception e) {
            if (expires > 0) {
                this.listener.onUaRegistrationFailed(this, e.toString());
            } else {
                warn("unregister", e);
            }
        }
    }

    private void registered(Request request, Response response) {
        int code = response.getStatusCode();
        if (code < 200 || request.getExpires().getExpires() == 0) {
            return;
        }
        String result = code + " " + response.getReasonPhrase();
        if (code < 300) {
            int granted = response.getExpires() != null ? response.getExpires().getExpires() : this.expires;
            this.listener.onUaRegistrationSucceeded(this, result);
            this.scheduleRegister(Math.max(1, Math.min(this.renew, granted / 2)));
        } else {
            this.listener.onUaRegistrationFailed(this, result);
            this.scheduleRegister(this.renew);
        }
    }

    private void scheduleRegister(int seconds) {
        if (this.expires == 0) {
            return;
        }
        if (this.renewal != null) {
            this.renewal.cancel();
        }
        this.renewal = new TimerTask() {
            @Override
            public void run() {
                synchronized (UserAgent.this) {
                    UserAgent.this.register(UserAgent.this.expires);
                }
            }
        };
        this.timer.schedule(this.renewal, seconds * 1000L);
    }

    private void answered(Dialog dialog, Response response) throws Exception {
        int code = response.getStatusCode();
        if (code >= 200 && code < 300) {
            long cseq = ((CSeqHeader) response.getHeader(CSeqHeader.NAME)).getSeqNumber();
            dialog.sendAck(dialog.createAck(cseq));
            if (this.state != OUTGOING) {
                // The answer crossed our CANCEL
                this.bye(dialog);
                return;
            }
            this.dialog = dialog;
            this.state = ACTIVE;
            this.listener.onUaCallAccepted(this, body(response));
        } else if (this.state == OUTGOING) {
            if (code == Response.RINGING) {
                this.listener.onUaCallRinging(this);
            } else if (code < 200) {
                this.listener.onUaCallProgress(this);
            } else {
                this.state = IDLE;
                this.listener.onUaCallFailed(this, code + " " + response.getReasonPhrase());
            }
        }
    }

    private void incoming(ServerTransaction tx, Request request) throws Exception {
        if (this.state != IDLE) {
            tx.sendResponse(this.messages.createResponse(Response.BUSY_HERE, request));
            return;
        }
        this.localTag = newTag();
        Response ringing = this.messages.createResponse(Response.RINGING, request);
        ((ToHeader) ringing.getHeader(ToHeader.NAME)).setTag(this.localTag);
        ringing.addHeader(this.contact());
        tx.sendResponse(ringing);
        this.inviteServer = tx;
        this.state = INCOMING;
        NameAddress callee = nameAddress(((ToHeader) request.getHeader(ToHeader.NAME)).getAddress());
        NameAddress caller = nameAddress(((FromHeader) request.getHeader(FromHeader.NAME)).getAddress());
        this.listener.onUaIncomingCall(this, callee, caller, body(request));
    }

    private void bye(Dialog dialog) throws Exception {
        dialog.sendRequest(this.provider.getNewClientTransaction(dialog.createRequest(Request.BYE)));
    }

    /** A request from the user's address of record (user@registrar). */
    private Request newRequest(String method, URI target, Address to, long cseq,
            CallIdHeader callId) throws Exception {
        Address from = this.addresses.createAddress("sip:" + this.profile.user + "@" + this.profile.registrar);
        if (this.profile.displayName != null) {
            from.setDisplayName(this.profile.displayName);
        }
        ListeningPoint point = this.provider.getListeningPoints()[0];
        ViaHeader via = this.headers.createViaHeader(point.getIPAddress(), point.getPort(), point.getTransport(), null);
        return this.messages.createRequest(target, method, callId, this.headers.createCSeqHeader(cseq, method),
                this.headers.createFromHeader(from, newTag()), this.headers.createToHeader(to != null ? to : from, null),
                Collections.singletonList(via), this.headers.createMaxForwardsHeader(70));
    }

    private ContactHeader contact() throws Exception {
        int port = this.provider.getListeningPoints()[0].getPort();
        return this.headers.createContactHeader(
                this.addresses.createAddress("sip:" + this.profile.user + "@" + this.profile.uaAddress + ":" + port));
    }

    private static NameAddress nameAddress(Address address) {
        SipURI uri = (SipURI) address.getURI();
        return new NameAddress(address.getDisplayName(), new SipURL(uri.getUser(), uri.getHost(), uri.getPort()));
    }

    private static String body(Message message) {
        byte[] content = message.getRawContent();
        return content != null ? new String(content, StandardCharsets.UTF_8) : null;
    }

    private static String newTag() {
        return Integer.toHexString(random.nextInt());
    }

    private static void warn(String what, Exception e) {
        System.err.println("UserAgent: " + what + ": " + e);
    }

    /** Digest credentials from the profile, read when a challenge comes. */
    private class Credentials implements AccountManager, UserCredentials {

        @Override
        public UserCredentials getCredentials(ClientTransaction tx, String realm) {
            return this;
        }

        @Override
        public String getUserName() {
            return UserAgent.this.profile.authUser;
        }

        @Override
        public String getPassword() {
            return UserAgent.this.profile.authPasswd;
        }

        @Override
        public String getSipDomain() {
            return UserAgent.this.profile.authRealm;
        }
    }
}
