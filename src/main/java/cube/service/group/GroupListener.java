/*
 * Callbacks for group creation and deletion, for errors reported as a GroupError, and for members
 * being added or removed.
 */
package cube.service.group;

import java.util.List;

public interface GroupListener {

    void onGroupCreated(Group group, List<String> members) ;
    
    void onGroupDeleted(Group group) ;
    
    void onGroupError(Group group, GroupError error) ;
    
    void onMemberAdded(Group group, List<String> members, List<String> operatedMembers) ;
    
    void onMemberRemoved(Group group , List<String> members, List<String> operatedMembers) ;
    
}
