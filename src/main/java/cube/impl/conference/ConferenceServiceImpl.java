/*
 * Sends conference requests over TalkService to the CubeSignaling cellet and turns its
 * acknowledgements into listener calls. request builds an ActionDialect with the conference action
 * and an operation, adding conference and caller only when non-null. send refuses any request
 * without a conference number, so only applyConference talks directly. Replies come in through
 * dialogue, which passes conference acknowledgements to processConferenceAck. That method checks
 * the state code, resolves the conference and posts the listener calls to the UI thread. The
 * constructor registers the instance with TalkService once.
 */
package cube.impl.conference;

import cube.impl.group.GroupServiceImpl;
import cube.impl.net.CubeHttp;
import cube.impl.signaling.ssp.SignalingConst;
import cube.service.conference.Conference;
import cube.service.conference.ConferenceListener;
import cube.service.conference.ConferenceService;
import cube.utils.Log;
import cube.utils.UIHandler;

import java.util.ArrayList;
import java.util.List;

import net.cellcloud.talk.Primitive;
import net.cellcloud.talk.TalkListener;
import net.cellcloud.talk.TalkService;
import net.cellcloud.talk.TalkServiceFailure;
import net.cellcloud.talk.dialect.ActionDialect;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 会议服务实现。
 */
public class ConferenceServiceImpl implements ConferenceService, TalkListener {

    private static final String CELLET = "CubeSignaling";

    /**
     * Plain list read by index in the posted UI task; addConferenceListener ignores null and
     * duplicates.
     */
    final List<ConferenceListener> listeners = new ArrayList<>();

    public ConferenceServiceImpl() {
        if (!TalkService.getInstance().hasListener(this)) {
            TalkService.getInstance().addListener(this);
        }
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
        // An apply has no conference number yet, so it goes out with talk directly instead of
        // send, which would refuse it.
        ActionDialect action = request("apply", null, null);
        if (null != passport) {
            action.appendParam("passport", passport);
        }
        action.appendParam("expired", expired);
        return TalkService.getInstance().talk(CELLET, action);
    }

    @Override
    public boolean changeFloor(String conferenceNumber, String caller) {
        // Grants the floor by sending flag hasFloor set to true for the caller.
        return update(conferenceNumber, caller, "hasFloor", true);
    }

    @Override
    public boolean closeConference(String conferenceNumber) {
        // With a null number, the request lacks a conference param and send returns false without
        // talking.
        return send(request("close", conferenceNumber, null));
    }

    @Override
    public String getCapturedCameraImages(String conferenceNumber, String caller, boolean deaf) {
        if (null == conferenceNumber || null == caller) {
            return null;
        }
        // Only builds a query string on CubeHttp.conference, e.g. conference "1234" and caller
        // "100" give that base plus "?conference=1234&caller=100"; nothing is sent.
        return CubeHttp.conference + "?conference=" + conferenceNumber + "&caller=" + caller;
    }

    @Override
    public boolean kick(String conferenceNumber, String caller) {
        // A null caller fails before any request is built.
        return null != caller && send(request("kick", conferenceNumber, caller));
    }

    @Override
    public boolean setMemberDeaf(String conferenceNumber, String caller, boolean deaf) {
        // Flags name the capability, so deaf=true sends canHear false, and setMemberMute's
        // mute=true likewise sends canSpeak false.
        return update(conferenceNumber, caller, "canHear", !deaf);
    }

    @Override
    public boolean setMemberMute(String conferenceNumber, String caller, boolean mute) {
        return update(conferenceNumber, caller, "canSpeak", !mute);
    }

    @Override
    public boolean setMemberVideo(String conferenceNumber, String caller, boolean video) {
        return update(conferenceNumber, caller, "hasVideo", video);
    }

    /**
     * The result of send is dropped, so a null number simply sends nothing.
     */
    public void quit(String conferenceNumber) {
        send(request("quit", conferenceNumber, null));
    }

    /** 请求服务器修改成员的状态标识。 */
    private boolean update(String conferenceNumber, String caller, String flag, boolean value) {
        // Every member update needs a caller; a null caller returns false without sending.
        if (null == caller) {
            return false;
        }
        ActionDialect action = request("update", conferenceNumber, caller);
        try {
            // flag is an object with one entry, e.g. {"canSpeak":false}; after a JSONException the
            // action is still sent without it.
            action.appendParam("flag", new JSONObject().put(flag, value));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return send(action);
    }

    private static ActionDialect request(String operation, String conferenceNumber, String caller) {
        ActionDialect action = new ActionDialect();
        action.setAction(SignalingConst.ACTION_CONFERENCE);
        action.appendParam("operation", operation);
        if (null != conferenceNumber) {
            action.appendParam("conference", conferenceNumber);
        }
        if (null != caller) {
            action.appendParam("caller", caller);
        }
        return action;
    }

    private static boolean send(ActionDialect action) {
        // The conference param is the gate: apply is the only operation that goes out without it.
        return null != action.getParamAsString("conference") && TalkService.getInstance().talk(CELLET, action);
    }

    private void processConferenceAck(ActionDialect action) {
        // operation echoes the request and selects which listener method runs below.
        String operation = action.getParamAsString("operation");
        try {
            JSONObject state = action.getParamAsJSON("state");
            int code = state.getInt("code");
            // Any code other than StateOk is logged with its description, and no listener is
            // called.
            if (code != SignalingConst.StateOk) {
                Log.e("ConferenceService", operation + " refused: " + code + " " + state.optString("desc"));
                return;
            }
            // A reply whose conference cannot be resolved is dropped after logging.
            final Conference conference = GroupServiceImpl.resolveConferenceContext(action.getParamAsJSON("conference"));
            if (null == conference) {
                Log.e("ConferenceService", operation + ": no conference in the reply");
                return;
            }
            // The listener calls run on the UI thread, with the resolved conference and operation
            // captured for the task.
            UIHandler.runOnUiThreadAsync(new Runnable() {
                @Override
                public void run() {
                    for (int i = 0; i < listeners.size(); ++i) {
                        ConferenceListener listener = listeners.get(i);
                        // apply maps to onConferenceApplied and close to onConferenceClosed; any
                        // other operation, such as update, kick or quit, maps to
                        // onConferenceUpdated.
                        if ("apply".equals(operation)) {
                            listener.onConferenceApplied(conference);
                        } else if ("close".equals(operation)) {
                            listener.onConferenceClosed();
                        } else {
                            listener.onConferenceUpdated(conference);
                        }
                    }
                }
            });
        } catch (JSONException e) {
            // A malformed state or a missing code ends processing here with only a log line.
            Log.e("ConferenceService", e.getMessage());
        }
    }

    @Override
    public void dialogue(String cellet, Primitive primitive) {
        // Only dialect primitives carrying an ActionDialect from the CubeSignaling cellet are
        // considered.
        if (CELLET.equals(cellet) && primitive.isDialectal() && primitive.getDialect() instanceof ActionDialect) {
            ActionDialect action = (ActionDialect) primitive.getDialect();
            if (SignalingConst.ACTION_CONFERENCE_ACK.equals(action.getAction())) {
                processConferenceAck(action);
            }
        }
    }

    /**
     * Connection events are ignored; this listener only consumes conference acknowledgements.
     */
    @Override
    public void contacted(String cellet, String tag) {
    }

    @Override
    public void quitted(String cellet, String tag) {
    }

    @Override
    public void failed(String tag, TalkServiceFailure failure) {
    }
}
