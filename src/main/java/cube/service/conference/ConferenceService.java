/*
 * Operations on video conferences, each addressed by conference number and, where a member is
 * involved, by caller number. Most of them report success as a boolean, and listeners are
 * registered separately.
 */
package cube.service.conference;

/**
 * 视频会议服务
 * 
 */
public interface ConferenceService {

    void addConferenceListener(ConferenceListener listener);

    boolean applyConference(String passport, long expired);

    boolean changeFloor(String conferenceNumber, String caller);

    boolean closeConference(String conferenceNumber);

    /**
     * Unlike the other member operations, this returns a String rather than a success flag.
     */
    String getCapturedCameraImages(String conferenceNumber, String caller,
            boolean deaf);

    boolean kick(String conferenceNumber, String caller);

    void removeConferenceListener(ConferenceListener listener);

    boolean setMemberDeaf(String conferenceNumber, String caller, boolean deaf);

    boolean setMemberMute(String conferenceNumber, String caller, boolean mute);

    boolean setMemberVideo(String conferenceNumber, String caller, boolean video);

}
