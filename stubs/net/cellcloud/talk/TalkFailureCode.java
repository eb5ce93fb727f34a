// Stand-in for Cell Cloud's TalkFailureCode: why a call or a talk failed.
package net.cellcloud.talk;

public enum TalkFailureCode {

    CALL_FAILED(1),
    NO_NETWORK(2),
    TALK_LOST(3),
    NETWORK_NOT_AVAILABLE(4);

    private final int code;

    TalkFailureCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return this.code;
    }
}
