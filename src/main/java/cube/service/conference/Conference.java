/*
 * Keeps one conference's settings and its members, keyed by caller number in a concurrent map, and
 * turns them into JSON. Members are added with addMember, which reuses any entry already stored
 * under the same caller number, and are removed by caller number. changeFloor gives the floor by
 * numeric id and clears it for everyone else. Each Member carries a mutable Flag of status
 * booleans that setFlag rewrites in place, and toJSON nests Conference, Member and Flag output in
 * that order. The SIP number, capture path, expiry, host, creation time, video size and presenter
 * are never written to the JSON.
 */
package cube.service.conference;

import cube.service.message.Entity;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * Conference会议:一个conferenceNumber对应多个member
 *
 */
public class Conference extends Entity {

    private static final long serialVersionUID = 1845678004152050072L;

    /**
     * 会议名称
     */
    private String name;

    /**
     * Conference的SipNumber。
     */
    private String sipNumber = null;

    /**
     * 录制文件路径。
     */
    private String captured;

    /**
     * 会议语音码率
     */
    private int rate;

    /**
     * 是否录制。
     */
    private boolean recording;

    /**
     * 会议运行时长。
     */
    private long runTime;

    /**
     * 会议号码
     */
    private String conferenceNumber;

    /**
     * 过期时间
     */
    private long expired;

    /**
     * 宿主呼叫号码
     */
    private String host;

    /**
     * 创建时间
     */
    private long createdTime;

    /**
     * 视频尺寸
     */
    private String videoSize;

    /**
     * 主讲人
     */
    private String presenter;

    /**
     * 成员列表
     */
    private ConcurrentHashMap<String, Member> members;

    /**
     * 构造函数
     * 
     * @param conferenceNumber
     * @param name
     * @param members
     */
    public Conference(String conferenceNumber, String name,
            ConcurrentHashMap<String, Member> members) {
        // The given map is stored as it is and not copied, so the caller and this conference share
        // the same members. Expiry, host, creation time and presenter stay at zero or null.
        this.conferenceNumber = conferenceNumber;
        this.name = name;
        this.members = members;
    }

    /**
     * 构造函数
     * 
     * @param conferenceNumber
     * @param name
     * @param defaultCapacity
     */
    public Conference(String conferenceNumber, String name, int defaultCapacity) {
        // Starts with an empty map of the given initial capacity; a negative capacity makes the
        // concurrent map constructor throw IllegalArgumentException. All other fields keep their
        // zero or null defaults.
        this.conferenceNumber = conferenceNumber;
        this.name = name;
        this.members = new ConcurrentHashMap<String, Member>(defaultCapacity);
    }

    /**
     * 
     * @param conferenceNumber
     * @param expired
     * @param host
     * @param createTime
     * @param videoSize
     * @param presenter
     * @param members
     */
    public Conference(String conferenceNumber, long expired, String host, long createTime,
            String videoSize, String presenter, ConcurrentHashMap<String, Member> members) {
        // The name is left null here, and the member map is shared with the caller just as in the
        // first constructor.
        this.conferenceNumber = conferenceNumber;
        this.expired = expired;
        this.host = host;
        this.createdTime = createTime;
        this.videoSize = videoSize;
        this.presenter = presenter;
        this.members = members;
    }

    /**
     * 添加Conference的成员。
     * 
     * @param id
     * @param caller
     * @return
     */
    public Member addMember(int id, String caller) {
        // Looks the member up by caller number and returns an existing entry unchanged, so a
        // repeated add keeps the first id: addMember(1, "a") and then addMember(2, "a") both
        // return the member with id 1.
        Member talker = null;
        // A null caller makes the concurrent map throw NullPointerException before any member is
        // created.
        if (members.containsKey(caller)) {
            talker = members.get(caller);
        } else {// 先前Conference中不存在的成员
            talker = new Member(id, caller);
            members.put(caller, talker);
        }
        return talker;
    }

    /**
     * 切换当前发言人
     * 
     * @param talker
     */
    protected void changeFloor(Member talker) {
        // Walks the map's live values view and matches by numeric id, not by caller number. Every
        // member whose id equals the talker's gets hasFloor set, and every other member has it
        // cleared. An empty map changes nothing and never reads the talker.
        Iterator<Member> iterator = members.values().iterator();
        Member member = null;
        while (iterator.hasNext()) {
            member = iterator.next();
            // Example: members with ids 1, 2 and 3 and a talker with id 2 end with hasFloor false,
            // true, false.
            if (member.getId() == talker.getId()) {
                member.getFlag().hasFloor = true;
            }
            else {
                member.getFlag().hasFloor = false;
            }
        }
    }

    /**
     * 清空成员记录
     */
    public void clearMembers() {
        // The map may be the one passed to a constructor, so clearing it also empties it for
        // whoever supplied it.
        members.clear();
    }

    /**
     * 返回录制文件路径
     * 
     * @return
     */
    public String getCaptured() {
        return this.captured;
    }

    public String getConferenceNumber() {
        return this.conferenceNumber;
    }

    /**
     * 返回创建时间。
     * 
     * @return
     */
    public long getCreatedTime() {
        return this.createdTime;
    }

    public long getExpired() {
        return this.expired;
    }

    /**
     * 获取宿主呼叫号码。
     * 
     * @return
     */
    public String getHost() {
        return this.host;
    }

    public Member getMember(String caller) {
        // Returns null when no member is stored under that caller number.
        return this.members.get(caller);
    }

    public Collection<Member> getMembers() {
        // Returns the map's live values view, so later adds and removes show through it, and
        // removing from the view removes the member from the conference.
        return this.members.values();
    }

    /**
     * 获取会议名称。
     * 
     * @return 返回会议名称。
     */
    public String getName() {
        return this.name;
    }

    public String getPresenter() {
        return this.presenter;
    }

    /**
     * 返回会议录制状态。
     * 
     * @return
     */
    public boolean getRecording() {
        return recording;
    }

    /**
     * 返回会议运行时长。
     * 
     * @return
     */
    public long getRunTime() {
        return runTime;
    }

    public String getSipNumber() {
        return this.sipNumber;
    }

    /**
     * 返回视频尺寸
     * 
     * @return
     */
    public String getVideoSize() {
        return videoSize;
    }

    /**
     * 获取语音码率。
     * 
     * @return 返回码率参数。
     */
    public int getVoiceRate() {
        return this.rate;
    }

    public int numMembers() {
        return this.members.size();
    }

    /**
     * 删除指定的成员对象。
     * 
     * @param member
     */
    public void removeMember(Member member) {
        // Removal uses the member's caller number, not object identity, so whatever entry is
        // stored under that number is removed, even a different Member object.
        this.members.remove(member.getCallerNumber());
    }

    /**
     * 删除指定的成员对象。
     * 
     * @param caller
     */
    public void removeMember(String caller) {
        // Removing a caller number that is not present leaves the map unchanged.
        this.members.remove(caller);
    }

    /**
     * 设置录制文件路径。
     * 
     * @param captured
     */
    public void setCaptured(String captured) {
        this.captured = captured;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRecording(boolean recording) {
        this.recording = recording;
    }

    public void setRunTime(long time) {
        this.runTime = time;
    }

    /**
     * 
     * @param sip
     *            sip拨号
     */
    public void setSipNumber(String sip) {
        this.sipNumber = sip;
    }

    /**
     * 设置语音编码码率。
     * 
     * @param rate
     */
    public void setVoiceRate(int rate) {
        this.rate = rate;
    }

    @Override
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            // The conference number is written under the key "id". rate, recording and runTime are
            // 0 or false until their setters are called.
            json.put("id", this.conferenceNumber);
            json.put("name", this.name);
            json.put("rate", this.rate);
            json.put("recording", this.recording);
            json.put("runTime", this.runTime);

            // Members appear in the map's iteration order, which follows neither join time nor id.
            JSONArray memberArray = new JSONArray();
            Iterator<Member> iterator = members.values().iterator();
            while (iterator.hasNext()) {
                Member member = iterator.next();
                memberArray.put(member.toJSON());
            }
            json.put("members", memberArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Conference成员
     * 
     */
    public static class Member implements Serializable {

        private static final long serialVersionUID = 4015110686034704350L;

        /**
         * 编号。该参数在同一个Conference会话内是一致的。
         */
        private int id;

        /**
         * 公共号码或者呼叫标识
         */
        private String callerNumber;

        /**
         * 成员名或者公共用户名称
         */
        private String callerName;

        /**
         * 加入时间
         */
        private int joinTime;

        /**
         * 最后讲话的时间
         */
        private int lastTalking;

        /**
         * 成员在会议室内的状态标识
         */
        private Flag flag;

        /**
         * 构造函数
         * 
         * @param id
         * @param callerNumber
         * @param callerName
         * @param joinTime
         * @param lastTalking
         * @param flag
         */
        public Member(int id, String callerNumber, String callerName, int joinTime, int lastTalking,
                Flag flag) {
            // Keeps the given Flag object itself, so the caller and this member share it, and
            // later setFlag calls change it for both.
            this.id = id;
            this.callerNumber = callerNumber;
            this.callerName = callerName;
            this.joinTime = joinTime;
            this.lastTalking = lastTalking;
            this.flag = flag;
        }

        /**
         * 构造函数
         * 
         * @param id
         * @param caller
         */
        public Member(int id, String caller) {
            // callerName stays null, and joinTime and lastTalking stay 0 until set. The default
            // flag can hear, can speak and has video; every other status starts false.
            this.id = id;
            this.callerNumber = caller;
            // 使用默认状态标识
            this.flag = new Flag(true, true, false, false, true, false, false, false, false, false, false);
        }

        public String getCallerName() {
            return this.callerName;
        }

        public String getCallerNumber() {
            return this.callerNumber;
        }

        /**
         * Returns the live Flag, which changeFloor writes through directly.
         */
        public Flag getFlag() {
            return this.flag;
        }

        public int getId() {
            return this.id;
        }

        public int getJoinTime() {
            return this.joinTime;
        }

        public int getLastTalking() {
            return this.lastTalking;
        }

        /**
         * 设置呼叫方姓名。
         * 
         * @param name
         */
        public void setCallerName(String name) {
            this.callerName = name;
        }

        /**
         * Overwrites ten of the eleven flag fields on the existing Flag and returns that same
         * object. The hangup argument is stored as isGhost, and tvmute keeps its earlier value.
         * The Flag must be non-null, which the two-argument constructor guarantees but the
         * six-argument one leaves to its caller.
         */
        public Flag setFlag(boolean canHear, boolean canSpeak, boolean muteDetect, boolean talking,
                boolean hasVideo, boolean videoBridge, boolean hasFloor, boolean isModerator,
                boolean endConference, boolean hangup) {
            this.flag.canHear = canHear;
            this.flag.canSpeak = canSpeak;
            this.flag.muteDetect = muteDetect;
            this.flag.talking = talking;
            this.flag.hasVideo = hasVideo;
            this.flag.videoBridge = videoBridge;
            this.flag.hasFloor = hasFloor;
            this.flag.isModerator = isModerator;
            this.flag.endConference = endConference;
            this.flag.isGhost = hangup;
            return this.flag;
        }

        public void setJoinTime(int time) {
            this.joinTime = time;
        }

        public void setLastTalking(int time) {
            this.lastTalking = time;
        }

        /**
         * callerNumber is written as "caller" and callerName as "displayName". org.json removes a
         * key when its value is null, so a member without a name has no displayName key.
         */
        public JSONObject toJSON() {
            JSONObject json = new JSONObject();
            try {
                json.put("id", this.id);
                json.put("caller", this.callerNumber);
                json.put("displayName", this.callerName);
                json.put("joinTime", this.joinTime);
                json.put("lastTalking", this.lastTalking);
                json.put("flag", this.flag.toJSON());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return json;
        }

        /**
         * Eleven public, mutable status booleans that Conference and Member read and write
         * directly.
         */
        public static class Flag implements Serializable {

            private static final long serialVersionUID = 8990352758214727125L;
            /**
             * The only constructor assigns all eleven fields, so these initial values are always
             * replaced.
             */
            public boolean canHear = true;
            public boolean canSpeak = true;
            public boolean muteDetect = false;
            public boolean talking = false;
            public boolean hasVideo = true;
            public boolean videoBridge = false;
            public boolean hasFloor = false;
            public boolean isModerator = false;
            public boolean endConference = false;
            public boolean isGhost = false;
            public boolean tvmute = false;

            public Flag(boolean canHear, boolean canSpeak, boolean muteDetect,
                    boolean talking, boolean hasVideo, boolean videoBridge,
                    boolean hasFloor, boolean isModerator, boolean endConference,
                    boolean isGhost, boolean tvmute) {
                this.canHear = canHear;
                this.canSpeak = canSpeak;
                this.muteDetect = muteDetect;
                this.talking = talking;
                this.hasVideo = hasVideo;
                this.videoBridge = videoBridge;
                this.hasFloor = hasFloor;
                this.isModerator = isModerator;
                this.endConference = endConference;
                this.isGhost = isGhost;
                this.tvmute = tvmute;
            }

            /**
             * Writes every flag under its own field name, including tvmute, which setFlag never
             * changes.
             */
            public JSONObject toJSON() {
                JSONObject json = new JSONObject();
                try {
                    json.put("canHear", this.canHear);
                    json.put("canSpeak", this.canSpeak);
                    json.put("muteDetect", this.muteDetect);
                    json.put("talking", this.talking);
                    json.put("hasVideo", this.hasVideo);
                    json.put("videoBridge", this.videoBridge);
                    json.put("hasFloor", this.hasFloor);
                    json.put("isModerator", this.isModerator);
                    json.put("endConference", this.endConference);
                    json.put("isGhost", this.isGhost);
                    json.put("tvmute", this.tvmute);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return json;
            }

        }

    }

}
