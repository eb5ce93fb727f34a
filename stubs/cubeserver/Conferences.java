// Stand-in for the Cube server's conferences: the CubeSignaling `conference` action, each conference's members and their flags.
package cubeserver;

import static cubeserver.Signaling.state;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.cellcloud.talk.dialect.ActionDialect;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Conferences {

    static final String ACTION = "conference";

    private static final Map<String, Conference> conferences = new LinkedHashMap<>();

    // Conference numbers have 4 digits: the SDK's call path takes a 4-character peer for a conference.
    private static int lastNumber = 1000;

    private Conferences() {
    }

    private static final class Conference {
        final JSONObject json = new JSONObject();
        final Map<String, JSONObject> members = new LinkedHashMap<>();

        JSONObject toJSON() throws JSONException {
            return new JSONObject(this.json.toString()).put("members", new JSONArray(this.members.values()));
        }
    }

    /**
     * Answers the logged-in name self with conference-ack {operation, state, conference}. Operations:
     * apply {passport (names to let in, comma-separated), expired}, close, quit, kick {caller},
     * update {caller, flag (the flag fields to set)}; all but apply name the conference.
     */
    static void dialogue(Connection connection, String self, ActionDialect action) throws JSONException {
        String operation = action.getParamAsString("operation");
        ActionDialect ack = new ActionDialect();
        ack.setAction(ACTION + "-ack");
        ack.appendParam("operation", operation);
        synchronized (conferences) {
            String number = "apply".equals(operation) ? apply(self, action) : action.getParamAsString("conference");
            Conference conference = (null != number) ? conferences.get(number) : null;
            String caller = "quit".equals(operation) ? self : action.getParamAsString("caller");
            JSONObject member = (null != conference && null != caller) ? conference.members.get(caller) : null;

            if (null == conference) {
                ack.appendParam("state", state(Signaling.NOT_FOUND, "No conference " + number));
            } else if (!"apply".equals(operation) && !"close".equals(operation) && null == member) {
                ack.appendParam("state", state(Signaling.NOT_FOUND, caller + " is not in conference " + number));
            } else {
                if ("close".equals(operation)) {
                    conferences.remove(number);
                } else if ("quit".equals(operation) || "kick".equals(operation)) {
                    conference.members.remove(caller);
                } else if ("update".equals(operation)) {
                    update(conference, caller, action.getParamAsJSON("flag"));
                }
                ack.appendParam("state", state(Signaling.OK, null));
                ack.appendParam("conference", conference.toJSON());
            }
            connection.send(Signaling.CELLET, ack);
        }
    }

    /** Whether the conference numbered so is held and, when a caller is named, has them as a member. */
    static boolean holds(String number, String caller) {
        synchronized (conferences) {
            Conference conference = conferences.get(number);
            return null != conference && (null == caller || conference.members.containsKey(caller));
        }
    }

    private static String apply(String host, ActionDialect action) throws JSONException {
        String number = String.valueOf(++lastNumber);
        long now = System.currentTimeMillis();
        Conference conference = new Conference();
        conference.json.put("id", number).put("host", host).put("presenter", host).put("created", now);
        String expired = action.getParamAsString("expired");
        if (null != expired) {
            conference.json.put("expired", Long.parseLong(expired));
        }
        conference.members.put(host, member(conference, host).put("flag", flag().put("isModerator", true).put("hasFloor", true)));
        String passport = action.getParamAsString("passport");
        for (String name : (null != passport) ? passport.split(",") : new String[0]) {
            name = name.trim();
            if (!name.isEmpty() && !conference.members.containsKey(name)) {
                conference.members.put(name, member(conference, name).put("flag", flag()));
            }
        }
        conferences.put(number, conference);
        return number;
    }

    /** Sets the flag fields sent; the one given the floor takes it from the others and presents. */
    private static void update(Conference conference, String caller, JSONObject flag) throws JSONException {
        JSONObject target = conference.members.get(caller).getJSONObject("flag");
        for (Iterator<String> keys = flag.keys(); keys.hasNext(); ) {
            String key = keys.next();
            target.put(key, flag.get(key));
        }
        if (flag.optBoolean("hasFloor")) {
            for (JSONObject member : conference.members.values()) {
                member.getJSONObject("flag").put("hasFloor", member.getString("caller").equals(caller));
            }
            conference.json.put("presenter", caller);
        }
    }

    private static JSONObject member(Conference conference, String caller) throws JSONException {
        return new JSONObject().put("id", conference.members.size() + 1).put("caller", caller)
                .put("displayName", caller).put("joinTime", 0);
    }

    // A member's flags when joining.
    private static JSONObject flag() throws JSONException {
        return new JSONObject().put("canHear", true).put("canSpeak", true).put("hasVideo", true)
                .put("muteDetect", false).put("talking", false).put("videoBridge", false).put("hasFloor", false)
                .put("isModerator", false).put("endConference", false).put("isGhost", false).put("tvmute", false);
    }
}
