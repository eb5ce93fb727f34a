// Stand-in for the Cube server's CubeMaster cellet: groups created, changed, queried and deleted by logged-in clients.
package cubeserver;

import static cubeserver.Signaling.action;
import static cubeserver.Signaling.state;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.cellcloud.talk.dialect.ActionDialect;
import net.cellcloud.talk.dialect.Dialect;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Master implements Cellet {

    static final String CELLET = "CubeMaster";

    static final int OK = 200;

    /** A request before login. */
    static final int UNAUTHORIZED = 401;

    /** The caller is neither the founder nor a master of the group. */
    static final int FORBIDDEN = 403;

    /** No group has that name. */
    static final int NOT_FOUND = 404;

    static final class Group {
        String name;
        String displayName;
        String founder;
        long created;
        Set<String> masters = new LinkedHashSet<>();
        Set<String> members = new LinkedHashSet<>();

        JSONObject toJSON() throws JSONException {
            return new JSONObject().put("name", this.name).put("displayName", this.displayName)
                    .put("founder", this.founder).put("created", this.created)
                    .put("masters", new JSONArray(this.masters)).put("members", new JSONArray(this.members));
        }
    }

    private final Map<String, Group> groups = new LinkedHashMap<>();

    private int sequence = 1000;

    /** A group's members, for messages sent to the group; else the name itself. */
    synchronized List<String> membersOf(String name) {
        Group group = groups.get(name);
        return (null != group) ? new ArrayList<>(group.members) : List.of(name);
    }

    @Override
    public synchronized void dialogue(Connection connection, Dialect dialect) {
        if (!(dialect instanceof ActionDialect)) {
            return;
        }
        ActionDialect action = (ActionDialect) dialect;
        String name = action.getAction();
        String self = connection.getName();
        try {
            ActionDialect ack = action(name + "-ack");
            if (null == self) {
                ack.appendParam("state", state(UNAUTHORIZED, "Not logged in"));
            } else if ("create-group".equals(name)) {
                create(self, action.getParamAsJSON("group"), ack);
            } else if ("query-groups".equals(name)) {
                JSONArray list = new JSONArray();
                for (Group group : this.groups.values()) {
                    if (group.members.contains(self)) {
                        list.put(group.toJSON());
                    }
                }
                ack.appendParam("state", state(OK, null));
                ack.appendParam("groups", new JSONObject().put("size", list.length()).put("list", list));
            } else if ("get-group".equals(name)) {
                String id = action.getParamAsString("group");
                Group group = this.groups.get(id);
                ack.appendParam("state", null != group ? state(OK, null) : state(NOT_FOUND, "No group " + id));
                if (null != group) {
                    ack.appendParam("group", group.toJSON());
                } else {
                    ack.appendParam("group", id);
                }
            } else if ("delete-group".equals(name) || "add-member".equals(name) || "remove-member".equals(name)) {
                change(self, name, action.getParamAsJSON("group"), ack);
            } else {
                return;
            }
            connection.send(CELLET, ack);
        } catch (JSONException e) {
            // A request without its fields gets no answer.
        }
    }

    private void create(String self, JSONObject request, ActionDialect ack) throws JSONException {
        Group group = new Group();
        group.name = "g" + (++this.sequence);
        group.displayName = request.optString("displayName", group.name);
        group.founder = self;
        group.created = System.currentTimeMillis();
        group.members.addAll(strings(request.optJSONArray("members")));
        group.masters.addAll(strings(request.optJSONArray("masters")));
        if (group.masters.isEmpty()) {
            group.masters.add(self);
        }
        this.groups.put(group.name, group);
        ack.appendParam("state", state(OK, null));
        ack.appendParam("group", group.toJSON());
        tell(self, group.members, "create-group", group.toJSON());
    }

    private void change(String self, String name, JSONObject request, ActionDialect ack) throws JSONException {
        Group group = this.groups.get(request.getString("name"));
        if (null == group || !(self.equals(group.founder) || group.masters.contains(self))) {
            ack.appendParam("state", null == group ? state(NOT_FOUND, "No group " + request.getString("name"))
                    : state(FORBIDDEN, "Not a master of the group"));
            ack.appendParam("group", request);
            return;
        }

        // Those told: the members before and after the change.
        Set<String> told = new LinkedHashSet<>(group.members);
        JSONObject json;
        if ("delete-group".equals(name)) {
            this.groups.remove(group.name);
            json = group.toJSON();
        } else {
            List<String> changed = new ArrayList<>();
            for (String member : strings(request.optJSONArray("members"))) {
                if ("add-member".equals(name) ? group.members.add(member) : group.members.remove(member)) {
                    changed.add(member);
                }
            }
            told.addAll(group.members);
            json = group.toJSON().put("add-member".equals(name) ? "addedMembers" : "removedMembers",
                    new JSONArray(changed));
        }
        ack.appendParam("state", state(OK, null));
        ack.appendParam("group", json);
        tell(self, told, name, json);
    }

    /** Tells the others of a change, with the same fields as the ack. */
    private static void tell(String self, Set<String> names, String name, JSONObject group) throws JSONException {
        for (String member : names) {
            if (!member.equals(self)) {
                ActionDialect dialect = action(name);
                dialect.appendParam("state", state(OK, null));
                dialect.appendParam("group", group);
                CubeServer.send(member, CELLET, dialect);
            }
        }
    }

    private static List<String> strings(JSONArray array) throws JSONException {
        List<String> list = new ArrayList<>();
        for (int i = 0; null != array && i < array.length(); ++i) {
            list.add(array.getString(i));
        }
        return list;
    }
}
