/*
 * A callback that receives one group together with its member list.
 */
package cube.service.group;

import java.util.List;

public interface GroupDetailsListener {

    void onGroupDetails(Group group, List<String> members);
}
