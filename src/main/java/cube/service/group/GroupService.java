/*
 * Group operations addressed by group id, each returning a boolean. Group details and group lists
 * are delivered later through the listener passed to the query methods.
 */
package cube.service.group;

import java.util.List;

public interface GroupService {
    void addGroupListener(GroupListener listener) ;

    boolean addMembers(String groupId, List<String> members) ;
    
    boolean createGroup(String groupId, String displayName, List<String> members) ;
    
    boolean createGroup(String groupId, String displayName, List<String> masters, List<String> members) ;
    
    /**
     * These overloads take a founder in place of a group id and display name.
     */
    boolean createGroup(String founder,List<String> members);
    
    boolean createGroup(String founder ,List<String> masters , List<String> members);
    
    boolean deleteGroup(String groupId) ;
    
    boolean queryGroupDetails(String groupId, GroupDetailsListener listener);
    
    boolean queryGroups(GroupQueryListener listener) ;
    
    void removeGroupListener(GroupListener listener) ;
    
    boolean removeMembers(String groupId, List<String> members) ;
}
