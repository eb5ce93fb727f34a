package cube.impl.conference;

import cube.service.conference.ConferenceListener;
import cube.service.conference.ConferenceService;

import java.util.ArrayList;
import java.util.List;

/**
 * 会议服务实现。
 */
public class ConferenceServiceImpl implements ConferenceService {

    final List<ConferenceListener> listeners = new ArrayList<>();

    public ConferenceServiceImpl() {
    }

    @Override
    public void addConferenceListener(ConferenceListener listener) {
        if (null != listener && !this.listeners.contains(listener)) {
            this.listeners.add(listener);
        }
    }

    @Override
    public void removeConferenceListener(ConferenceListener listener) {
        this.listeners.remove(listener);
    }

    @Override
    public boolean applyConference(String passport, long expired) {
        return false;
    }

    @Override
    public boolean changeFloor(String conferenceNumber, String caller) {
        return false;
    }

    @Override
    public boolean closeConference(String conferenceNumber) {
        return false;
    }

    @Override
    public String getCapturedCameraImages(String conferenceNumber, String caller, boolean deaf) {
        return null;
    }

    @Override
    public boolean kick(String conferenceNumber, String caller) {
        return false;
    }

    @Override
    public boolean setMemberDeaf(String conferenceNumber, String caller, boolean deaf) {
        return false;
    }

    @Override
    public boolean setMemberMute(String conferenceNumber, String caller, boolean mute) {
        return false;
    }

    @Override
    public boolean setMemberVideo(String conferenceNumber, String caller, boolean video) {
        return false;
    }

    public void quit(String conferenceNumber) {
    }
}
