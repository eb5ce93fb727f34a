// Stand-in for Cell Cloud's Primitive: a received frame, here always carrying a dialect.
package net.cellcloud.talk;

import net.cellcloud.talk.dialect.Dialect;

public class Primitive {

    private final Dialect dialect;

    Primitive(Dialect dialect) {
        this.dialect = dialect;
    }

    public boolean isDialectal() {
        return null != this.dialect;
    }

    public Dialect getDialect() {
        return this.dialect;
    }
}
