// Stand-in for Cell Cloud's TalkListener: the events of the talk service.
package net.cellcloud.talk;

public interface TalkListener {

    void contacted(String cellet, String tag);

    void quitted(String cellet, String tag);

    void dialogue(String cellet, Primitive primitive);

    void failed(String tag, TalkServiceFailure failure);
}
