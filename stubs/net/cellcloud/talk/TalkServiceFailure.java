// Stand-in for Cell Cloud's TalkServiceFailure: a failure reported to talk listeners.
package net.cellcloud.talk;

import java.util.ArrayList;
import java.util.List;

public class TalkServiceFailure {

    private final TalkFailureCode code;

    private final String description;

    private final List<String> cellets;

    TalkServiceFailure(TalkFailureCode code, String description, List<String> cellets) {
        this.code = code;
        this.description = description;
        this.cellets = new ArrayList<>(cellets);
    }

    public TalkFailureCode getCode() {
        return this.code;
    }

    public String getDescription() {
        return this.description;
    }

    public List<String> getSourceCelletIdentifierList() {
        return this.cellets;
    }
}
