/*
 * Holds a group's id, display name, founder, creation time, master and member lists, and
 * optionally a linked Conference. Every field is filled through the constructors, and only the two
 * lists can be replaced afterwards.
 */
package cube.service.group;

import cube.service.conference.Conference;

import java.util.List;

public class Group {

    private String displayName;

    private String founder;

    private List<String> masters;

    private List<String> members;

    private long createdTime;

    private String groupId;

    private Conference conference;

    public Group(String groupId, String displayName, String founder, long createdTime,
            List<String> masters, List<String> members) {
        this.groupId = groupId;
        this.displayName = displayName;
        this.founder = founder;
        this.createdTime = createdTime;
        // The lists are stored by reference, not copied, so changes the caller makes to them show
        // up in this group.
        this.masters = masters;
        this.members = members;
    }

    /**
     * 
     * @param groupId
     * @param displayName
     * @param founder
     * @param createdTime
     * @param masters
     * @param members
     * @param conference
     */
    public Group(String groupId, String displayName, String founder, long createdTime,
            List<String> masters, List<String> members, Conference conference) {
        this.groupId = groupId;
        this.displayName = displayName;
        this.founder = founder;
        this.createdTime = createdTime;
        this.masters = masters;
        this.members = members;
        // Only this constructor sets the conference, and there is no setter, so groups built any
        // other way return null from getConference.
        this.conference = conference;
    }

    /**
     * 构造函数
     * 
     * @param groupId
     * @param displayName
     */
    public Group(String groupId, String displayName) {
        // Founder, both lists and conference stay null, and createdTime stays 0, so getMasters and
        // getMembers return null until their setters are called.
        this.groupId = groupId;
        this.displayName = displayName;
    }

    public Conference getConference() {
        return conference;
    }

    public long getCreatedTime() {
        return createdTime;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getFounder() {
        return founder;
    }

    public String getGroupId() {
        return groupId;
    }

    public List<String> getMasters() {
        return masters;
    }

    public List<String> getMembers() {
        return members;
    }

    public void setMasters(List<String> masters) {
        this.masters = masters;
    }

    public void setMembers(List<String> members) {
        this.members = members;
    }

}
