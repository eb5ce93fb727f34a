/*
 * Handles group management over the cellcloud talk service. Public methods build ActionDialect
 * requests that carry a shared token and a JSON group description, send them to the CubeMaster
 * cellet, and return true only when that cellet is currently called. Replies arrive later through
 * dialogue, which routes each action name to a process method. Each process method checks the
 * state code, parses the group payload and passes the result to the registered GroupListeners, or,
 * for queries, to the single query or details listener stored by the latest request. start must
 * run first so this object receives dialogues, and stop unregisters it. Static resolve helpers
 * turn JSON into Group, Conference, member and flag values, and return null rather than throwing
 * when the input does not parse.
 */
package cube.impl.group;

import android.content.Context;

import cube.service.CubeEngine;
import cube.service.conference.Conference;
import cube.service.group.Group;
import cube.service.group.GroupDetailsListener;
import cube.service.group.GroupError;
import cube.service.group.GroupListener;
import cube.service.group.GroupQueryListener;
import cube.service.group.GroupService;
import cube.utils.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.cellcloud.talk.Primitive;
import net.cellcloud.talk.TalkListener;
import net.cellcloud.talk.TalkServiceFailure;
import net.cellcloud.talk.dialect.ActionDialect;
import net.cellcloud.talk.dialect.Dialect;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts both as the GroupService API and as the TalkListener that receives the replies, so the
 * instance that sends a request must also be started to see the answer.
 */
public class GroupServiceImpl implements GroupService, TalkListener{

    private Context mContext;
    /**
     * Static, so it is shared by every instance; each request reads it when it is built, so the
     * value current at send time is the one the server sees.
     */
    private static String TOKEN = "CUBE_TOKEN_PLACEHOLDER";
    /**
     * Receives create, delete, member-change and error events in insertion order; addGroupListener
     * keeps it free of nulls and duplicates.
     */
    private List<GroupListener> groupListeners = new ArrayList<>();
    /**
     * Single slot written by queryGroups; a newer query replaces the earlier listener, so only the
     * latest caller gets the next query-groups-ack.
     */
    private GroupQueryListener groupQueryListener = null;
    /**
     * Single slot written by queryGroupDetails and read only on a successful get-group-ack; failed
     * lookups are reported to groupListeners instead.
     */
    private GroupDetailsListener groupDetailsListener = null;

    /**
     * A null token leaves the current static value as it is; a non-null one replaces it for all
     * instances, including ones built earlier.
     */
    public GroupServiceImpl(String token) {
        if (token != null) {
            GroupServiceImpl.TOKEN = token;
        }
    }

    /**
     * Must run before any reply can be handled, because dialogue is only invoked once this object
     * is registered with the TalkService singleton.
     */
    public void start(Context context) {
        // The context is only stored; no method shown here reads it.
        this.mContext = context;
        // 监听 Talk 事件
        if (!net.cellcloud.talk.TalkService.getInstance().hasListener(GroupServiceImpl.this)) {
            net.cellcloud.talk.TalkService.getInstance().addListener(GroupServiceImpl.this);
        }
    }

    /**
     * After this, CubeMaster dialogues no longer reach this object, while the stored listeners,
     * context and token are kept.
     */
    public void stop() {
        //remove talk listener
        net.cellcloud.talk.TalkService.getInstance().removeListener(GroupServiceImpl.this);
    }

    /**
     * Handles the add-member action when it arrives without the -ack suffix and reports the full
     * roster and the newly added ids through onMemberAdded.
     */
    private void processAddMember(ActionDialect action) {
        try {
            JSONObject state = action.getParamAsJSON("state");
            JSONObject groupObject = action.getParamAsJSON("group");
            // Resolved before the state code is checked, so error callbacks also receive the
            // parsed group; it is null when the payload lacks a name or has a field of the wrong
            // type.
            Group group = resolveGroupContext(groupObject); // 根据传入的参数来获取group
            List<String> member = new ArrayList<>();
            List<String> addMember = new ArrayList<>();
            // Only 200 counts as success; any other code becomes a GroupError built from the same
            // state object.
            int code = state.getInt("code");
            if (code == 200) {
                // A missing members or addedMembers key yields an empty list, not null. Example:
                // code 200 with group {name g1, members [a,b,c], addedMembers [c]} calls
                // onMemberAdded(g1, [a,b,c], [c]) on each listener.
                if (groupObject.has("members")) {
                    JSONArray members = groupObject.getJSONArray("members");
                    for (int i = 0; i < members.length(); i++) {
                        member.add(members.getString(i));
                    }
                }
                if (groupObject.has("addedMembers")) {
                    JSONArray addedMembers = groupObject.getJSONArray("addedMembers");
                    for (int i = 0; i < addedMembers.length(); i++) {
                        addMember.add(addedMembers.getString(i));
                    }
                }
                if (groupListeners.size() > 0) {
                    for (int i = 0; i < groupListeners.size(); i++) {
                        groupListeners.get(i).onMemberAdded(group, member, addMember);
                    }
                }
            } else {
                // The failure branch needs desc in the state; without it getString throws, the
                // catch below only logs, and no listener hears about the error.
                String desc = state.getString("desc"); // 获取 desc
                final GroupError error = new GroupError(code, desc);

                if (groupListeners.size() > 0) {
                    for (int i = 0; i < groupListeners.size(); i++) {
                        groupListeners.get(i).onGroupError(group, error);
                    }
                }
            }
        } catch (JSONException e) {
            // JSON failures are only logged, so a malformed reply produces no callback at all.
            Log.e(e.getMessage());
        }
    }

    /**
     * Handles add-member-ack, the reply to this client's addMembers call; parsing and callbacks
     * match processAddMember, so listeners cannot tell which of the two actions was received.
     */
    private void processAddMemberAck(ActionDialect action) {
        try {
            JSONObject state = action.getParamAsJSON("state");
            JSONObject groupObject = action.getParamAsJSON("group");
            // On an error reply this group holds only what the payload carries, and is null if the
            // payload has no name.
            Group group = resolveGroupContext(groupObject); // 根据传入的参数来获取group
            List<String> member = new ArrayList<>();
            List<String> addMember = new ArrayList<>();
            int code = state.getInt("code");
            if (code == 200) {
                if (groupObject.has("members")) {
                    JSONArray members = groupObject.getJSONArray("members");
                    for (int i = 0; i < members.length(); i++) {
                        member.add(members.getString(i));
                    }
                }
                // addedMembers is the only field that separates the ids just added from the full
                // roster sent in members.
                if (groupObject.has("addedMembers")) {
                    JSONArray addedMembers = groupObject.getJSONArray("addedMembers");
                    for (int i = 0; i < addedMembers.length(); i++) {
                        addMember.add(addedMembers.getString(i));
                    }
                }
                if (groupListeners.size() > 0) {
                    for (int i = 0; i < groupListeners.size(); i++) {
                        groupListeners.get(i).onMemberAdded(group, member, addMember);
                    }
                }
            } else {
                String desc = state.getString("desc"); // 获取 desc
                final GroupError error = new GroupError(code, desc);

                if (groupListeners.size() > 0) {
                    for (int i = 0; i < groupListeners.size(); i++) {
                        groupListeners.get(i).onGroupError(group, error);
                    }
                }
            }
        } catch (JSONException e) {
            Log.e(e.getMessage());
        }
    }

    /**
     * Handles the create-group action and reports the group with its member ids through
     * onGroupCreated, or through onGroupError for any code other than 200.
     */
    private void processCreateGroup(ActionDialect action) {
        try {
            JSONObject state = action.getParamAsJSON("state");
            JSONObject groupObject = action.getParamAsJSON("group");
            // createGroup sends only displayName, so the reply must carry a name key; otherwise
            // listeners receive a null group.
            Group group = resolveGroupContext(groupObject); // 根据传入的参数来获取group
            List<String> member = new ArrayList<>();
            int code = state.getInt("code");
            if (code == 200) {
                // Without a members key the callback receives an empty list, while the Group keeps
                // whatever resolveGroupContext built.
                if (groupObject.has("members")) {
                    JSONArray members = groupObject.getJSONArray("members");
                    for (int i = 0; i < members.length(); i++) {
                        member.add(members.getString(i));
                    }
                }
                if (groupListeners.size() > 0) {
                    for (int i = 0; i < groupListeners.size(); i++) {
                        groupListeners.get(i).onGroupCreated(group, member);
                    }
                }
            } else {
                String desc = state.getString("desc"); // 获取 desc
                final GroupError error = new GroupError(code, desc);

                if (groupListeners.size() > 0) {
                    for (int i = 0; i < groupListeners.size(); i++) {
                        groupListeners.get(i).onGroupError(group, error);
                    }
                }
            }
        } catch (JSONException e) {
            Log.e(e.getMessage());
        }
    }

    /**
     * Reply to this client's createGroup calls; it behaves the same as processCreateGroup.
     */
    private void processCreateGroupAck(ActionDialect action) {
        try {
            JSONObject state = action.getParamAsJSON("state");
            JSONObject groupObject = action.getParamAsJSON("group");
            Group group = resolveGroupContext(groupObject); // 根据传入的参数来获取group
            List<String> member = new ArrayList<>();
            int code = state.getInt("code");
            if (code == 200) {
                if (groupObject.has("members")) {
                    JSONArray members = groupObject.getJSONArray("members");
                    for (int i = 0; i < members.length(); i++) {
                        member.add(members.getString(i));
                    }
                }
                if (groupListeners.size() > 0) {
                    for (int i = 0; i < groupListeners.size(); i++) {
                        groupListeners.get(i).onGroupCreated(group, member);
                    }
                }
            } else {
                String desc = state.getString("desc"); // 获取 desc
                final GroupError error = new GroupError(code, desc);

                if (groupListeners.size() > 0) {
                    for (int i = 0; i < groupListeners.size(); i++) {
                        groupListeners.get(i).onGroupError(group, error);
                    }
                }
            }
        } catch (JSONException e) {
            Log.e(e.getMessage());
        }
    }

    /**
     * Handles the delete-group action; only the group is passed on, with no member lists.
     */
    private void processDeleteGroup(ActionDialect action) {
        try {
            JSONObject state = action.getParamAsJSON("state");
            JSONObject groupObject = action.getParamAsJSON("group");
            // For a deleted group the payload may carry only the name, which is enough for
            // resolveGroupContext to build a Group with null masters and members.
            Group group = resolveGroupContext(groupObject); // 根据传入的参数来获取group
            int code = state.getInt("code");
            if (code == 200) {
                if (groupListeners.size() > 0) {
                    for (int i = 0; i < groupListeners.size(); i++) {
                        groupListeners.get(i).onGroupDeleted(group);
                    }
                }
            } else {
                String desc = state.getString("desc"); // 获取 desc
                final GroupError error = new GroupError(code, desc);

                if (groupListeners.size() > 0) {
                    for (int i = 0; i < groupListeners.size(); i++) {
                        groupListeners.get(i).onGroupError(group, error);
                    }
                }
            }
        } catch (JSONException e) {
            Log.e(e.getMessage());
        }
    }

    /**
     * Reply to deleteGroup; it gives the same callbacks as processDeleteGroup.
     */
    private void processDeleteGroupAck(ActionDialect action) {
        try {
            JSONObject state = action.getParamAsJSON("state");
            JSONObject groupObject = action.getParamAsJSON("group");
            Group group = resolveGroupContext(groupObject); // 根据传入的参数来获取group
            int code = state.getInt("code");
            if (code == 200) {
                if (groupListeners.size() > 0) {
                    for (int i = 0; i < groupListeners.size(); i++) {
                        groupListeners.get(i).onGroupDeleted(group);
                    }
                }
            } else {
                String desc = state.getString("desc"); // 获取 desc
                final GroupError error = new GroupError(code, desc);

                if (groupListeners.size() > 0) {
                    for (int i = 0; i < groupListeners.size(); i++) {
                        groupListeners.get(i).onGroupError(group, error);
                    }
                }
            }
        } catch (JSONException e) {
            Log.e(e.getMessage());
        }
    }

    /**
     * Handles get-group-ack. Unlike the other handlers, it reads the group parameter as an object
     * only on success, and as a plain string on failure.
     */
    private void processGroupDetailsAck(ActionDialect action) {
        try {
            JSONObject state = action.getParamAsJSON("state");
            int code = state.getInt("code");
            if (code == 200) {
                JSONObject groupObject = action.getParamAsJSON("group");
                Log.i("fldy", "==>processGroupDetailsAck:" + groupObject);
                Group group = resolveGroupContext(groupObject); // 根据传入的参数来获取group
                List<String> member = new ArrayList<>();
                if (groupObject.has("members")) {
                    JSONArray members = groupObject.getJSONArray("members");
                    for (int i = 0; i < members.length(); i++) {
                        member.add(members.getString(i));
                    }
                }
                // Delivered only if queryGroupDetails stored a listener, and always to the latest
                // one, because replies are not matched to the request that caused them.
                if (groupDetailsListener != null) {
                    groupDetailsListener.onGroupDetails(group, member);
                }
            } else {
                String desc = state.getString("desc"); // 获取 desc
                final GroupError error = new GroupError(code, desc);
                // On failure the group parameter is read as a plain string, matching the string
                // form that queryGroupDetails sends, and wrapped in a Group with a null second
                // argument so error listeners can still see which group failed.
                String groupDisplay = action.getParamAsString("group");
                Group group = new Group(groupDisplay, null);

                // Errors from a details lookup go to every GroupListener, not to the details
                // listener that asked.
                if (groupListeners.size() > 0) {
                    for (int i = 0; i < groupListeners.size(); i++) {
                        groupListeners.get(i).onGroupError(group, error);
                    }
                }
            }
        } catch (JSONException e) {
            Log.e(e.getMessage());
        }
    }

    /**
     * Handles query-groups-ack by mapping each resolved Group to its member ids and handing the
     * map to the stored query listener.
     */
    private void processQueryGroupsAck(ActionDialect action) {
        try {
            JSONObject state = action.getParamAsJSON("state");
            // Created before the code check, so a failure reply still delivers an empty map
            // instead of skipping the callback.
            Map<Group, List<String>> groupsMap = new HashMap<>();
            int code = state.getInt("code");
            if (code == 200) {
                JSONObject groupsObject = action.getParamAsJSON("groups");
                // The loop trusts size rather than the list length. With size 3 and a two-element
                // list, getJSONObject(2) throws, the catch logs, and the listener receives
                // nothing; with a smaller size, trailing entries are ignored.
                int size = groupsObject.getInt("size");
                JSONArray groupsArray = groupsObject.getJSONArray("list");
                for (int i = 0; i < size; i++) {
                    JSONObject groupObject = groupsArray.getJSONObject(i);
                    // A group entry without a name resolves to null, and HashMap accepts null as a
                    // key, so all such entries share one key and the last one wins.
                    Group group = resolveGroupContext(groupObject);
                    List<String> member = new ArrayList<>();
                    if (groupObject.has("members")) {
                        JSONArray members = groupObject.getJSONArray("members");
                        for (int j = 0; j < members.length(); j++) {
                            member.add(members.getString(j));
                        }
                    }
                    groupsMap.put(group, member);
                }
                if (groupQueryListener != null) {
                    groupQueryListener.onQueryGroups(groupsMap);
                }
            } else {
                // The error code and desc are not passed on; the query listener just receives an
                // empty map.
                if (groupQueryListener != null) {
                    groupQueryListener.onQueryGroups(groupsMap);
                }
            }
        } catch (JSONException e) {
            Log.e(e.getMessage());
        }
    }

    /**
     * Handles the remove-member action and reports the remaining roster and the removed ids
     * through onMemberRemoved.
     */
    private void processRemoveMember(ActionDialect action) {
        try {
            JSONObject state = action.getParamAsJSON("state");
            JSONObject groupObject = action.getParamAsJSON("group");
            Group group = resolveGroupContext(groupObject); // 根据传入的参数来获取group
            List<String> member = new ArrayList<>();
            List<String> removeMember = new ArrayList<>();
            int code = state.getInt("code");
            if (code == 200) {
                if (groupObject.has("members")) {
                    JSONArray members = groupObject.getJSONArray("members");
                    for (int i = 0; i < members.length(); i++) {
                        member.add(members.getString(i));
                    }
                }
                // With members [a,b] and removedMembers [c], listeners get onMemberRemoved(group,
                // [a,b], [c]); either key may be absent and then gives an empty list.
                if (groupObject.has("removedMembers")) {
                    JSONArray removedMembers = groupObject.getJSONArray("removedMembers");
                    for (int i = 0; i < removedMembers.length(); i++) {
                        removeMember.add(removedMembers.getString(i));
                    }
                }
                if (groupListeners.size() > 0) {
                    for (int i = 0; i < groupListeners.size(); i++) {
                        groupListeners.get(i).onMemberRemoved(group, member, removeMember);
                    }
                }
            } else {
                String desc = state.getString("desc"); // 获取 desc
                final GroupError error = new GroupError(code, desc);

                if (groupListeners.size() > 0) {
                    for (int i = 0; i < groupListeners.size(); i++) {
                        groupListeners.get(i).onGroupError(group, error);
                    }
                }
            }
        } catch (JSONException e) {
            Log.e(e.getMessage());
        }
    }

    /**
     * Reply to removeMembers; it parses and reports exactly as processRemoveMember does.
     */
    private void processRemoveMemberAck(ActionDialect action) {
        try {
            JSONObject state = action.getParamAsJSON("state");
            JSONObject groupObject = action.getParamAsJSON("group");
            Group group = resolveGroupContext(groupObject); // 根据传入的参数来获取group
            List<String> member = new ArrayList<>();
            List<String> removeMember = new ArrayList<>();
            int code = state.getInt("code");
            if (code == 200) {
                if (groupObject.has("members")) {
                    JSONArray members = groupObject.getJSONArray("members");
                    for (int i = 0; i < members.length(); i++) {
                        member.add(members.getString(i));
                    }
                }
                if (groupObject.has("removedMembers")) {
                    JSONArray removedMembers = groupObject.getJSONArray("removedMembers");
                    for (int i = 0; i < removedMembers.length(); i++) {
                        removeMember.add(removedMembers.getString(i));
                    }
                }
                if (groupListeners.size() > 0) {
                    for (int i = 0; i < groupListeners.size(); i++) {
                        groupListeners.get(i).onMemberRemoved(group, member, removeMember);
                    }
                }
            } else {
                String desc = state.getString("desc"); // 获取 desc
                final GroupError error = new GroupError(code, desc);

                if (groupListeners.size() > 0) {
                    for (int i = 0; i < groupListeners.size(); i++) {
                        groupListeners.get(i).onGroupError(group, error);
                    }
                }
            }
        } catch (JSONException e) {
            Log.e(e.getMessage());
        }
    }

    /**
     * Builds a conference's member table keyed by each element's caller. It returns null when the
     * members key is missing or not an array, or when any element fails, so callers get every
     * member or none.
     */
    private static ConcurrentHashMap<String, Conference.Member> resolveMembersContext(JSONObject json) {
        ConcurrentHashMap<String, Conference.Member> members = null;

        try {
            JSONArray membersJson = json.getJSONArray("members");
            int numMember = membersJson.length();
            members = new ConcurrentHashMap<String, Conference.Member>();
            // When two elements share a caller, the later one replaces the earlier in the map.
            for (int n = 0; n < numMember; ++n) {
                JSONObject element = membersJson.getJSONObject(n);
                String caller = null;
                if (element.has("caller"))
                    caller = element.getString("caller");
                // Absent numeric fields default to -1, absent strings to null and an absent flag
                // object to a null flag.
                int id = -1;
                if (element.has("id"))
                    id = element.getInt("id");
                int joinTime = -1;
                if (element.has("joinTime"))
                    joinTime = element.getInt("joinTime");
                int lastTalking = -1;
                if (element.has("lastTalking"))
                    lastTalking = element.getInt("lastTalking");
                String displayName = null;
                if (element.has("displayName")) {
                    displayName = element.getString("displayName");
                }
                Conference.Member.Flag flag = null;
                if (element.has("flag")) {
                    JSONObject f = element.getJSONObject("flag");
                    flag = resolveFlagContext(f);
                }

                Conference.Member m = new Conference.Member(id, caller, displayName, joinTime, lastTalking, flag);
                // An element without caller gives a null key, which ConcurrentHashMap rejects with
                // NullPointerException; the catch then replaces the whole result with null.
                members.put(caller, m);
            }
        }
        catch (Exception e) {
            members = null;
        }

        return members;
    }

    /**
     * Reads the member flag booleans, each false when absent; a present value that getBoolean
     * cannot convert throws, and the method returns null.
     */
    private static Conference.Member.Flag resolveFlagContext(JSONObject json) {
        Conference.Member.Flag flag = null;
        try
        {
            boolean muteDetect = false;
            if(json.has("muteDetect"))
                muteDetect = json.getBoolean("muteDetect");
            boolean talking = false;
            if(json.has("talking"))
                talking = json.getBoolean("talking");
            boolean endConference = false;
            if(json.has("endConference"))
                endConference = json.getBoolean("endConference");
            boolean canHear = false;
            if(json.has("canHear"))
                canHear = json.getBoolean("canHear");
            boolean isModerator = false;
            if(json.has("isModerator"))
                isModerator = json.getBoolean("isModerator");
            boolean hasVideo = false;
            if(json.has("hasVideo"))
                hasVideo = json.getBoolean("hasVideo");
            boolean isGhost = false;
            if(json.has("isGhost"))
                isGhost = json.getBoolean("isGhost");
            boolean canSpeak = false;
            if(json.has("canSpeak"))
                canSpeak = json.getBoolean("canSpeak");
            boolean hasFloor = false;
            if(json.has("hasFloor"))
                hasFloor = json.getBoolean("hasFloor");
            boolean videoBridge = false;
            if(json.has("videoBridge"))
                videoBridge = json.getBoolean("videoBridge");
            boolean tvmute = false;
            if(json.has("tvmute"))
                tvmute = json.getBoolean("tvmute");

            // The constructor order differs from the order the values are read above, so any new
            // flag must be placed by position in this call, not by where it is parsed.
            flag = new Conference.Member.Flag(canHear, canSpeak, muteDetect, talking, hasVideo,
                    videoBridge, hasFloor, isModerator, endConference, isGhost, tvmute);
        }
        catch (Exception e)
        {
            flag = null;
        }
        return flag;
    }

    /**
     * Builds a Conference only when the JSON has an id; without one, or on any exception including
     * one from the setters, it returns null.
     */
    public static Conference resolveConferenceContext(JSONObject json) {
        Conference conference = null;
        try {
            if (json.has("id")) {
                String id = json.getString("id");
                String host = null;
                if (json.has("host")) {
                    host = json.getString("host");
                }
                // Default expiry is 3600 * 1000 = 3,600,000 when the payload omits expired.
                long expired = 3600 * 1000;
                if (json.has("expired")) {
                    expired = json.getLong("expired");
                }
                String dimension = null;
                if (json.has("videoSize")) {
                    dimension = json.getString("videoSize");
                }
                // A missing created falls back to the local clock at parse time, so parsing the
                // same JSON twice can give different values.
                long created = System.currentTimeMillis();
                if (json.has("created")) {
                    created = json.getLong("created");
                }
                String presenter = null;
                if (json.has("presenter")) {
                    presenter = json.getString("presenter");
                }
                ConcurrentHashMap<String, Conference.Member> members = null;
                if (json.has("members")) {
                    // This can still be null when the member array fails to parse; the conference
                    // is then built without members rather than being dropped.
                    members = resolveMembersContext(json);
                }

                // 会议录制状态，是否正在录制
                boolean recording = false;
                if (json.has("recording")) {
                    recording = json.getBoolean("recording");
                }

                int rate = 0;
                if (json.has("rate")) {
                    rate = json.getInt("rate");
                }

                // 会议名称
                String name = null;
                if (json.has("name")) {
                    name = json.getString("name");
                }

                // 会议时长
                long runTime = 0;
                if (json.has("runTime")) {
                    runTime = json.getLong("runTime");
                }

                String sipNumber = null;
                if (json.has("sipNum")) {
                    sipNumber = json.getString("sipNum");
                }

                String captured = null;
                if (json.has("captured")) {
                    captured = json.getString("captured");
                }

                // Recording, run time, name, SIP number and captured are not constructor
                // arguments; they are applied through setters after construction.
                conference = new Conference(id, expired, host, created, dimension, presenter, members);
                conference.setRecording(recording);
                conference.setRunTime(runTime);
                conference.setName(name);
                conference.setSipNumber(sipNumber);
                conference.setCaptured(captured);
            }
        } catch (Exception e) {
            conference = null;
        }

        return conference;
    }

    /**
     * Turns a group JSON object into a Group and returns null when name is missing or any field
     * has the wrong type; every process handler depends on it, so a null here becomes a null group
     * in listener callbacks.
     */
    public static Group resolveGroupContext(JSONObject json) {
        Group group = null;
        try {
            if (json.has("name")) {
                String name = json.getString("name");
                // displayName falls back to name, so a payload of only {name g1} gives a group
                // whose display name is also g1.
                String displayName = name;
                if (json.has("displayName")) {
                    displayName = json.getString("displayName");
                }
                String founder = null;
                if (json.has("founder")) {
                    founder = json.getString("founder");
                }

                // As with conferences, a missing created is replaced by the current local time.
                long created = System.currentTimeMillis();
                if (json.has("created")) {
                    created = json.getLong("created");
                }

                // masters and members stay null when their keys are absent but become empty lists
                // when present and empty, so callers can tell the two cases apart.
                List<String> masters = null;
                if (json.has("masters")) {
                    masters = new ArrayList<>();
                    JSONArray mastersArray = json.getJSONArray("masters");
                    for (int i = 0; i < mastersArray.length(); i++) {
                        String master = mastersArray.getString(i);
                        if (master != null) {
                            masters.add(master);
                        }
                    }
                }

                List<String> members = null;
                if (json.has("members")) {
                    members = new ArrayList<>();
                    JSONArray membersArray = json.getJSONArray("members");
                    for (int i = 0; i < membersArray.length(); i++) {
                        String member = membersArray.getString(i);
                        if (member != null) {
                            members.add(member);
                        }
                    }
                }

                // A nested conference selects the seven-argument constructor. If the nested JSON
                // lacks an id, the conference is null but the group is still built; a conference
                // value that is not an object makes getJSONObject throw and the whole group null.
                if (json.has("conference")) {
                    JSONObject conferenceJson = json.getJSONObject("conference");
                    Conference conference = resolveConferenceContext(conferenceJson);

                    group = new Group(name, displayName, founder, created, masters, members, conference);
                } else {
                    group = new Group(name, displayName, founder, created, masters, members);
                }
            }
        } catch (Exception e) {
            group = null;
        }

        return group;
    }

    /**
     * Ignores null and any listener already present by equals, so adding the same listener twice
     * still gives one callback per event.
     */
    @Override
    public void addGroupListener(GroupListener listener) {
        if (listener != null && !groupListeners.contains(listener)) {
            groupListeners.add(listener);
        }
    }

    /**
     * 添加群成员
     * @param groupName 群名称
     * @param memberCubeIds cube id列表
     */
    @Override
    public boolean addMembers(String groupName, List<String> memberCubeIds) {
        // The return value only says the request was handed to the talk service; the outcome
        // arrives later as add-member-ack through onMemberAdded or onGroupError.
        boolean isSuccess = false;
        // Nothing is sent unless the talk service currently has CubeMaster called; otherwise the
        // method returns false and no listener is notified.
        if (net.cellcloud.talk.TalkService.getInstance().isCalled("CubeMaster")) {
            // 向集群端点发送添加成员名单
            JSONObject group = new JSONObject();
            JSONArray memberArray = new JSONArray();
            try {
                // memberCubeIds must not be null, because only JSONException is caught. Null and
                // blank entries are skipped, but kept entries are not trimmed: [" a", "", null,
                // "b"] sends [" a", "b"].
                for (int i = 0; i < memberCubeIds.size(); i++) {
                    if (memberCubeIds.get(i) != null && !("".equals(memberCubeIds.get(i).trim())))
                        memberArray.put(memberCubeIds.get(i));
                }
                group.put("name", groupName);
                // If every id is filtered out, the members key is omitted and the request carries
                // only the group name.
                if (memberArray.length() > 0) {
                    group.put("members", memberArray);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Every request has the same shape: an action name, the static token, and a group
            // parameter that is either a JSON object or, for get-group, a string.
            ActionDialect addMember = new ActionDialect();
            addMember.setAction("add-member");
            addMember.appendParam("token", GroupServiceImpl.TOKEN);
            addMember.appendParam("group", group);

            net.cellcloud.talk.TalkService.getInstance().talk("CubeMaster", addMember);
            isSuccess = true;
        }
        return isSuccess;
    }

    @Override
    public boolean createGroup(String identifier, String groupName, List<String> memberCubeIds) {
        boolean isSuccess = false;
        if (net.cellcloud.talk.TalkService.getInstance().isCalled("CubeMaster")) {
            // 向集群端点发送创建群组请求
            JSONObject group = new JSONObject();
            JSONArray memberArray = new JSONArray();
            try {
                // The session's own cube id goes in first, so the array always has at least one
                // entry and the length check below passes; it is not checked against
                // memberCubeIds, so listing your own id sends it twice.
                memberArray.put(CubeEngine.getInstance().getSession().getCubeId());
                for (int i = 0; i < memberCubeIds.size(); i++) {
                    if (memberCubeIds.get(i) != null && !("".equals(memberCubeIds.get(i).trim())))
                        memberArray.put(memberCubeIds.get(i));
                }

                // Only displayName is set for a new group; no name key is sent.
                group.put("displayName", groupName);
                if (memberArray.length() > 0) {
                    group.put("members", memberArray);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            ActionDialect createGroup = new ActionDialect();
            createGroup.setAction("create-group");
            createGroup.appendParam("token", GroupServiceImpl.TOKEN);
            createGroup.appendParam("customId", identifier); // 终端的自定义ID
            createGroup.appendParam("group", group);

            net.cellcloud.talk.TalkService.getInstance().talk("CubeMaster", createGroup);
            isSuccess = true;
        }
        return isSuccess;
    }

    @Override
    public boolean createGroup(String identifier, String groupName, List<String> memberCubeIds, List<String> masterCubeIds) {
        boolean isSuccess = false;
        if (net.cellcloud.talk.TalkService.getInstance().isCalled("CubeMaster")) {
            // 向集群端点发送创建群组请求
            JSONObject group = new JSONObject();
            JSONArray memberArray = new JSONArray();
            JSONArray masterArray = new JSONArray();
            try {
                memberArray.put(CubeEngine.getInstance().getSession().getCubeId());
                for (int i = 0; i < memberCubeIds.size(); i++) {
                    if (memberCubeIds.get(i) != null && !("".equals(memberCubeIds.get(i).trim())))
                        memberArray.put(memberCubeIds.get(i));
                }
                for (int i = 0; i < masterCubeIds.size(); i++) {
                    if (masterCubeIds.get(i) != null && !("".equals(masterCubeIds.get(i).trim())))
                        masterArray.put(masterCubeIds.get(i));
                }
                group.put("displayName", groupName);
                if (memberArray.length() > 0) {
                    group.put("members", memberArray);
                }
                // masters is left out when every entry is filtered away, and, unlike members, the
                // caller's own id is not added to it.
                if (masterArray.length() > 0) {
                    group.put("masters", masterArray);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            ActionDialect createGroup = new ActionDialect();
            createGroup.setAction("create-group");
            createGroup.appendParam("token", GroupServiceImpl.TOKEN);
            createGroup.appendParam("customId", identifier); // 终端的自定义ID
            createGroup.appendParam("group", group);

            net.cellcloud.talk.TalkService.getInstance().talk("CubeMaster", createGroup);
            isSuccess = true;
        }
        return isSuccess;
    }

    /**
     * 创建群组，此接口在成员列表中加入了自身
     * @param groupName 群名称
     * @param memberCubeIds cube id列表
     */
    @Override
    public boolean createGroup(String groupName, List<String> memberCubeIds) {
        // Sends the same create-group request as the identifier overload, but without a customId
        // parameter.
        boolean isSuccess = false;
        if (net.cellcloud.talk.TalkService.getInstance().isCalled("CubeMaster")) {
            // 向集群端点发送创建群组请求
            JSONObject group = new JSONObject();
            JSONArray memberArray = new JSONArray();
            try {
                memberArray.put(CubeEngine.getInstance().getSession().getCubeId());
                for (int i = 0; i < memberCubeIds.size(); i++) {
                    if (memberCubeIds.get(i) != null && !("".equals(memberCubeIds.get(i).trim())))
                        memberArray.put(memberCubeIds.get(i));
                }
                group.put("displayName", groupName);
                if (memberArray.length() > 0) {
                    group.put("members", memberArray);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            ActionDialect createGroup = new ActionDialect();
            createGroup.setAction("create-group");
            createGroup.appendParam("token", GroupServiceImpl.TOKEN);
            createGroup.appendParam("group", group);

            net.cellcloud.talk.TalkService.getInstance().talk("CubeMaster", createGroup);
            isSuccess = true;
        }
        return isSuccess;
    }

    /**
     * 创建群组并指定管理员，此接口在成员列表中加入了自身
     * @param groupName 群名称
     * @param memberCubeIds 成员 cube id列表
     * @param masterCubeIds 管理员 cube id列表
     */
    @Override
    public boolean createGroup(String groupName, List<String> memberCubeIds, List<String> masterCubeIds) {
        // Like the masters overload with an identifier, minus customId; members again start with
        // the session's own cube id.
        boolean isSuccess = false;
        if (net.cellcloud.talk.TalkService.getInstance().isCalled("CubeMaster")) {
            // 向集群端点发送创建群组请求
            JSONObject group = new JSONObject();
            JSONArray memberArray = new JSONArray();
            JSONArray masterArray = new JSONArray();
            try {
                memberArray.put(CubeEngine.getInstance().getSession().getCubeId());
                for (int i = 0; i < memberCubeIds.size(); i++) {
                    if (memberCubeIds.get(i) != null && !("".equals(memberCubeIds.get(i).trim())))
                        memberArray.put(memberCubeIds.get(i));
                }
                for (int i = 0; i < masterCubeIds.size(); i++) {
                    if (masterCubeIds.get(i) != null && !("".equals(masterCubeIds.get(i).trim())))
                        masterArray.put(masterCubeIds.get(i));
                }
                group.put("displayName", groupName);
                if (memberArray.length() > 0) {
                    group.put("members", memberArray);
                }
                if (masterArray.length() > 0) {
                    group.put("masters", masterArray);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            ActionDialect createGroup = new ActionDialect();
            createGroup.setAction("create-group");
            createGroup.appendParam("token", GroupServiceImpl.TOKEN);
            createGroup.appendParam("group", group);

            net.cellcloud.talk.TalkService.getInstance().talk("CubeMaster", createGroup);
            isSuccess = true;
        }
        return isSuccess;
    }

    @Override
    public boolean deleteGroup(String groupName) {
        // Sends only the group name; the result comes back as delete-group-ack through
        // onGroupDeleted or onGroupError.
        boolean isSuccess = false;
        if (net.cellcloud.talk.TalkService.getInstance().isCalled("CubeMaster")) {
            // 向集群端点发送删除群组请求
            JSONObject group = new JSONObject();
            try {
                // As in the other senders, a JSONException here is only printed and the request is
                // still sent.
                group.put("name", groupName);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            ActionDialect deleteGroup = new ActionDialect();
            deleteGroup.setAction("delete-group");
            deleteGroup.appendParam("token", GroupServiceImpl.TOKEN);
            deleteGroup.appendParam("group", group);

            net.cellcloud.talk.TalkService.getInstance().talk("CubeMaster", deleteGroup);
            isSuccess = true;
        }
        return isSuccess;
    }

    @Override
    public void dialogue(String identifier, Primitive primitive) {
        if (identifier.equals("CubeMaster")) {
            if (primitive.isDialectal()) {
                Dialect dialect = primitive.getDialect();
                if (dialect instanceof ActionDialect) {
                    ActionDialect action = (ActionDialect) dialect;
                    String name = action.getAction();
                    // Action names are tested with separate ifs; since the names differ, at most
                    // one handler runs per primitive. Unknown names and apply-conference do
                    // nothing.
                    if (name.equals("create-group")) {
                        processCreateGroup(action);
                    }
                    if (name.equals("delete-group")) {
                        processDeleteGroup(action);
                    }

                    if (name.equals("add-member")) {
                        processAddMember(action);
                    }

                    if (name.equals("remove-member")) {
                        processRemoveMember(action);
                    }
                    if (name.equals("apply-conference")) {
                        // 暂不处理
                    }
                    // The -ack names go to the Ack handlers, which share their callbacks with the
                    // handlers of the plain names above.
                    if (name.equals("create-group-ack")) {
                        processCreateGroupAck(action);
                    }
                    if (name.equals("delete-group-ack")) {
                        processDeleteGroupAck(action);
                    }
                    if (name.equals("add-member-ack")) {
                        processAddMemberAck(action);
                    }
                    if (name.equals("remove-member-ack")) {
                        processRemoveMemberAck(action);
                    }
                    if (name.equals("query-groups-ack")) {
                        processQueryGroupsAck(action);
                    }
                    if (name.equals("get-group-ack")) {
                        processGroupDetailsAck(action);
                    }
                }
            }
        }
    }

    @Override
    public void contacted(String tag, String remote) {

    }

    @Override
    public void quitted(String tag, String remote) {

    }

    @Override
    public void failed(String tag, TalkServiceFailure talkServiceFailure) {
        List<String> tagList = talkServiceFailure.getSourceCelletIdentifierList();
        if (tagList.contains("CubeMaster")) {
            Log.e("fldygoup", "group failed:" + talkServiceFailure.getCode().getCode() + ": " + talkServiceFailure.getDescription());
        }
    }

    /**
     * 删除群成员
     * @param groupName 群名
     * @param memberCubeIds 要删除的成员的cube id列表
     */
    @Override
    public boolean removeMembers(String groupName, List<String> memberCubeIds) {
        boolean isSuccess = false;
        if (net.cellcloud.talk.TalkService.getInstance().isCalled("CubeMaster")) {
            // 向集群端点发送删除成员名单
            JSONObject group = new JSONObject();
            JSONArray memberArray = new JSONArray();
            try {
                for (int i = 0; i < memberCubeIds.size(); i++) {
                    if (memberCubeIds.get(i) != null && !("".equals(memberCubeIds.get(i).trim())))
                        memberArray.put(memberCubeIds.get(i));
                }
                group.put("name", groupName);
                if (memberArray.length() > 0) {
                    group.put("members", memberArray);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            ActionDialect removeMember = new ActionDialect();
            removeMember.setAction("remove-member");
            removeMember.appendParam("token", GroupServiceImpl.TOKEN);
            removeMember.appendParam("group", group);

            net.cellcloud.talk.TalkService.getInstance().talk("CubeMaster", removeMember);
            isSuccess = true;
        }
        return isSuccess;
    }

    @Override
    public void removeGroupListener(GroupListener listener) {
        // Null is ignored; removal uses equals and takes out the single stored copy, since
        // addGroupListener never stores duplicates.
        if (listener != null) {
            groupListeners.remove(listener);
        }
    }

    @Override
    public boolean queryGroups(GroupQueryListener groupQueryListener) {
        boolean isSuccess = false;
        if (net.cellcloud.talk.TalkService.getInstance().isCalled("CubeMaster")) {
            // 向集群端点发送查询群组请求
            this.groupQueryListener = groupQueryListener;
            // Groups are looked up by the session's own cube id, which is sent as the name
            // parameter.
            String id = CubeEngine.getInstance().getSession().getCubeId();

            ActionDialect queryGroup = new ActionDialect();
            queryGroup.setAction("query-groups");
            queryGroup.appendParam("token", GroupServiceImpl.TOKEN);
            queryGroup.appendParam("name", id); // 终端的id

            net.cellcloud.talk.TalkService.getInstance().talk("CubeMaster", queryGroup);
            isSuccess = true;
        }
        return isSuccess;
    }

    @Override
    public boolean queryGroupDetails(String groupId, GroupDetailsListener groupDetailsListener) {
        boolean isSuccess = false;
        if (net.cellcloud.talk.TalkService.getInstance().isCalled("CubeMaster")) {
            // 向集群端点发送查询群组详情请求
            this.groupDetailsListener = groupDetailsListener;

            ActionDialect queryGroup = new ActionDialect();
            queryGroup.setAction("get-group");
            queryGroup.appendParam("token", GroupServiceImpl.TOKEN);
            queryGroup.appendParam("group", groupId); // 群id

            net.cellcloud.talk.TalkService.getInstance().talk("CubeMaster", queryGroup);
            isSuccess = true;
        }
        return isSuccess;
    }
}
