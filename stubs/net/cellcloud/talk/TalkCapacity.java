// Stand-in for Cell Cloud's TalkCapacity: call options, which this stand-in ignores.
package net.cellcloud.talk;

public class TalkCapacity {

    public TalkCapacity(int retryAttempts, long retryDelay) {
    }

    public void setBlocking(boolean blocking) {
    }
}
