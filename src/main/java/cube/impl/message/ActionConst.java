/*
 * String names for the logical actions carried in messages, mostly paired as a request and its
 * "-ack" reply, plus a numeric success status.
 */
package cube.impl.message;

/**
 * 逻辑行为常量。
 */
public final class ActionConst {

    /**
     * Success status code, the same value as the HTTP OK code.
     */
    public final static int STATE_OK = 200;

    public final static String LOGIN = "login";
    public final static String LOGIN_ACK = "login-ack";
    public final static String LOGOUT = "logout";
    public final static String LOGOUT_ACK = "logout-ack";

    public final static String PUSH = "push";
    public final static String PUSH_ACK = "push-ack";
    public final static String PULL = "pull";
    public final static String PULL_ACK = "pull-ack";
    /**
     * NOTIFY has no matching acknowledgement name here, unlike the other actions.
     */
    public final static String NOTIFY = "notify";

    public final static String ACCEPT = "accept";
    public final static String ACCEPT_ACK = "accept-ack";
    public final static String REJECT = "reject";
    public final static String REJECT_ACK = "reject-ack";

    public final static String ACTION_QUERY = "query";
    public final static String ACTION_QUERY_ACK = "query-ack";
    public final static String ACTION_HISTORY = "history";
    public final static String ACTION_HISTORY_ACK = "history-ack";

}
