package cube.impl.signaling;

/**
 * 信令流程状态。
 */
public enum SignalingState {

    /**
     * The idle state. SignalingAgent allows mode changes only while it holds.
     */
    None, /// 空

    Invite,  /// 呼叫邀请

    Ringing, /// 被叫已受理，对端振铃

    Incall, /// 对话

    End   /// 结束
}
