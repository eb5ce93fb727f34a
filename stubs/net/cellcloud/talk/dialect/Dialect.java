// Stand-in for Cell Cloud's Dialect: the base of the messages the talk service carries.
package net.cellcloud.talk.dialect;

public abstract class Dialect {

    String tracker = null;

    public String getTracker() {
        return this.tracker;
    }
}
