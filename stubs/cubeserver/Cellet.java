// Stand-in for a Cube server cellet: handles the dialects that clients send to one cellet.
package cubeserver;

import net.cellcloud.talk.dialect.Dialect;

interface Cellet {

    /** Called on the connection's reader thread for each action or chunk sent to this cellet. */
    void dialogue(Connection connection, Dialect dialect);
}
