/*
 * Holds the status code and action names that the signaling worker compares with incoming dialect
 * actions and sets on outgoing ones. Most requests pair with an "-ack" name that arrives as their
 * reply. Dispatch uses exact string equality, so each value must match the remote side's spelling
 * character for character. StateOk is compared with the "code" field of a reply's "state" object,
 * and any other code is treated as failure.
 */
package cube.impl.signaling.ssp;

public class SignalingConst {
	
	public final static int StateOk = 200;

	public static final String ACTION_CALL_CONFERENCE = "call-conference";
	
	public static final String ACTION_CALL_CONFERENCE_ACK = "call-conference-ack";

	public static final String ACTION_INVITE = "invite";

	public static final String ACTION_INVITE_ACK = "invite-ack";

	public static final String ACTION_ANSWER = "answer";

	public static final String ACTION_ANSWER_ACK = "answer-ack";

	public static final String ACTION_BYE = "bye";

	public static final String ACTION_BYE_ACK = "bye-ack";
	
	public static final String ACTION_CANCEL = "cancel";
	
	public static final String ACTION_CANCEL_ACK = "cancel-ack";

	public static final String ACTION_LOGIN = "login";

	public static final String ACTION_LOGIN_ACK = "login-ack";
	
	public static final String ACTION_LOGOUT = "logout";
	
	public static final String ACTION_LOGOUT_ACK = "logout-ack";

	public static final String ACTION_CONFERENCE = "conference";

	public static final String ACTION_CONFERENCE_ACK = "conference-ack";

	public static final String ACTION_QUERY_CONFERENCE = "query-conference";

	public static final String ACTION_QUERY_CONFERENCE_ACK = "query-conference-ack";

	public static final String ACTION_CANDIDATE = "candidate";

	public static final String ACTION_CANDIDATE_ACK = "candidate-ack";

	public static final String ACTION_CONSULT = "consult";

	public static final String ACTION_CONSULT_ACK = "consult-ack";

	/**
	 * Protected, unlike the rest, so only this package and subclasses see the reply probe pair.
	 */
	protected static final String ACTION_REPLY = "reply";

	protected static final String ACTION_REPLY_ACK = "reply-ack";
}
