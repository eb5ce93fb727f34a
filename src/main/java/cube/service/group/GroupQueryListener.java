/*
 * A callback that delivers the queried groups, each mapped to a list of strings. Group defines no
 * equals or hashCode, so the map's keys compare by identity.
 */
package cube.service.group;

import java.util.List;
import java.util.Map;

public interface GroupQueryListener {

    void onQueryGroups(Map<Group , List<String>> groups) ;
}
