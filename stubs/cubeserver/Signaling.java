// Stand-in for the Cube server's CubeSignaling cellet: login/logout and call signaling relayed between logged-in peers;
// a conference's members call it as its media end.
package cubeserver;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.cellcloud.talk.dialect.ActionDialect;
import net.cellcloud.talk.dialect.Dialect;

import org.json.JSONException;
import org.json.JSONObject;

final class Signaling implements Cellet {

    static final String CELLET = "CubeSignaling";

    static final int OK = 200;

    /** Wrong password, or a request before login. */
    static final int UNAUTHORIZED = 401;

    /** The peer is not logged in. */
    static final int NOT_FOUND = 404;

    // A name's first login sets its password.
    private final Map<String, String> passwords = new ConcurrentHashMap<>();

    @Override
    public void dialogue(Connection connection, Dialect dialect) {
        if (!(dialect instanceof ActionDialect)) {
            return;
        }
        ActionDialect action = (ActionDialect) dialect;
        String name = action.getAction();
        try {
            if ("login".equals(name)) {
                login(connection, action);
                return;
            }
            if ("logout".equals(name)) {
                connection.unbind();
                ActionDialect ack = action("logout-ack");
                ack.appendParam("state", state(OK, null));
                connection.send(CELLET, ack);
                return;
            }

            String self = connection.getName();
            if (null == self) {
                ActionDialect ack = action(name + "-ack");
                ack.appendParam("state", state(UNAUTHORIZED, "Not logged in"));
                connection.send(CELLET, ack);
                return;
            }

            switch (name) {
                case "invite":
                    invite(connection, self, action);
                    break;
                case "answer":
                    answer(connection, self, action);
                    break;
                case "candidate": {
                    ActionDialect candidate = action("candidate");
                    candidate.appendParam("candidate", action.getParamAsJSON("candidate"));
                    relay(connection, action.getParamAsString("peer"), candidate, "candidate-ack", "peer");
                    break;
                }
                case "bye":
                case "cancel": {
                    ActionDialect end = action(name);
                    end.appendParam("call", self);
                    relay(connection, action.getParamAsString("call"), end, name + "-ack", "call");
                    break;
                }
                case "consult":
                    consult(connection, action);
                    break;
                case "reply":
                case "reply-ack": {
                    // A presence check: reply reaches the peer as reply-ack, whose answer comes back as reply.
                    ActionDialect reply = action("reply".equals(name) ? "reply-ack" : "reply");
                    reply.appendParam("to", action.getParamAsString("to"));
                    reply.appendParam("from", self);
                    CubeServer.send(action.getParamAsString("to"), CELLET, reply);
                    break;
                }
                case Conferences.ACTION:
                    Conferences.dialogue(connection, self, action);
                    break;
                default:
                    break;
            }
        } catch (JSONException e) {
            // A request without its fields gets no answer.
        }
    }

    private void login(Connection connection, ActionDialect action) throws JSONException {
        JSONObject data = action.getParamAsJSON("data");
        String name = data.getString("name");
        String password = data.optString("password");
        String known = this.passwords.putIfAbsent(name, password);

        ActionDialect ack = action("login-ack");
        if (null != known && !known.equals(password)) {
            ack.appendParam("state", state(UNAUTHORIZED, "Wrong password"));
        } else {
            connection.bind(name);
            ack.appendParam("state", state(OK, null));
        }
        connection.send(CELLET, ack);
    }

    private void invite(Connection connection, String caller, ActionDialect action) throws JSONException {
        String callee = action.getParamAsString("callee");
        ActionDialect ack = action("invite-ack");
        ack.appendParam("callee", callee);
        boolean conference = Conferences.holds(callee, caller);
        if (!conference && CubeServer.connectionsOf(callee).isEmpty()) {
            ack.appendParam("state", state(NOT_FOUND, "Callee is not online"));
            connection.send(CELLET, ack);
            return;
        }
        ack.appendParam("state", state(OK, null));
        ack.appendParam("calleeData", displayData(callee));
        connection.send(CELLET, ack);

        if (conference) {
            // The conference's media end answers its member with the offer's own media.
            ActionDialect answer = action("answer");
            answer.appendParam("callee", callee);
            answer.appendParam("sdp", action.getParamAsString("sdp")
                    .replaceFirst("o=[^\r\n]*", "o=- " + callee + " 1 IN IP4 " + CubeServer.host()));
            connection.send(CELLET, answer);
            return;
        }

        ActionDialect invite = action("invite");
        invite.appendParam("caller", caller);
        invite.appendParam("callerData", displayData(caller));
        invite.appendParam("sdp", action.getParamAsString("sdp"));
        CubeServer.send(callee, CELLET, invite);
    }

    private void answer(Connection connection, String callee, ActionDialect action) throws JSONException {
        ActionDialect answer = action("answer");
        answer.appendParam("callee", callee);
        answer.appendParam("sdp", action.getParamAsString("sdp"));
        relay(connection, action.getParamAsString("caller"), answer, "answer-ack", "caller");
    }

    private void consult(Connection connection, ActionDialect action) throws JSONException {
        ActionDialect consult = action("consult");
        consult.appendParam("payload", action.getParamAsJSON("payload"));
        boolean sent = CubeServer.send(action.getParamAsString("peer"), CELLET, consult);

        // The SDK reads this state as a string.
        ActionDialect ack = action("consult-ack");
        ack.appendParam("state", state(sent ? OK : NOT_FOUND, sent ? null : "Peer is not online").toString());
        connection.send(CELLET, ack);
    }

    /** Sends the dialect to the peer (a conference takes it) and the ack, naming the peer under key, back to the sender. */
    private void relay(Connection connection, String peer, ActionDialect dialect, String ackName, String key)
            throws JSONException {
        boolean sent = Conferences.holds(peer, null) || CubeServer.send(peer, CELLET, dialect);
        ActionDialect ack = action(ackName);
        ack.appendParam("state", state(sent ? OK : NOT_FOUND, sent ? null : "Peer is not online"));
        ack.appendParam(key, peer);
        connection.send(CELLET, ack);
    }

    static ActionDialect action(String name) {
        ActionDialect action = new ActionDialect();
        action.setAction(name);
        return action;
    }

    static JSONObject state(int code, String desc) throws JSONException {
        JSONObject state = new JSONObject().put("code", code);
        if (null != desc) {
            state.put("desc", desc);
        }
        return state;
    }

    // Logins carry no display name, so a peer is shown by its name.
    private static String displayData(String name) throws JSONException {
        return new JSONObject().put("displayName", name).toString();
    }
}
