/*
 * Drives the group service end to end as user 20001 and checks what the service reports back.
 * Every GroupListener callback appends a row to one shared static event list. Each test issues a
 * request, asserts that the request was accepted, then polls that list for rows of one kind. setUp
 * starts the engine and registers the user before it attaches the listener, and it clears the list
 * last so each test begins with no rows.
 */
package cube.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cube.core.TestSupport;
import cube.service.group.Group;
import cube.service.group.GroupError;
import cube.service.group.GroupListener;
import cube.service.group.GroupService;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GroupTest {

    /** Each event: {kind, group, members, operated members or error}. */
    private static final List<Object[]> events = new CopyOnWriteArrayList<>();

    /**
     * One static instance records every callback positionally, so results are read by index: 1 the
     * group, 2 the full member list, 3 the members operated on or the error. The list it appends
     * to is copy-on-write, so the test can stream over it while callbacks keep adding rows.
     */
    private static final GroupListener recorder = new GroupListener() {
        public void onGroupCreated(Group group, List<String> members) {
            events.add(new Object[] {"created", group, members, null});
        }

        public void onGroupDeleted(Group group) {
            events.add(new Object[] {"deleted", group, null, null});
        }

        public void onGroupError(Group group, GroupError error) {
            events.add(new Object[] {"error", group, null, error});
        }

        public void onMemberAdded(Group group, List<String> members, List<String> added) {
            events.add(new Object[] {"added", group, members, added});
        }

        public void onMemberRemoved(Group group, List<String> members, List<String> removed) {
            events.add(new Object[] {"removed", group, members, removed});
        }
    };

    private GroupService service;

    @Before
    public void setUp() throws Exception {
        CubeEngine engine = TestSupport.startEngine();
        // Registers only when 20001 is not already registered, because the engine may already hold
        // that registration when setUp runs again.
        if (!engine.isRegistered("20001")) {
            TestSupport.register("20001", "pw");
        }
        service = engine.getGroupService();
        service.addGroupListener(recorder);
        // Cleared after the listener is attached, so a test waits only on rows recorded from here
        // on.
        events.clear();
    }

    @Test
    public void createChangeQueryAndDeleteAGroup() {
        // A true return only means the request was accepted; the group and its id arrive later
        // through the created event.
        assertTrue(service.createGroup("Team", Arrays.asList("20002", "20003")));
        Object[] created = await("created", 1).get(0);
        Group group = (Group) created[1];
        String id = group.getGroupId();
        assertEquals("Team", group.getDisplayName());
        assertEquals("20001", group.getFounder());
        // The creator is put first, as founder, ahead of the given members, so three ids come back
        // for the two passed.
        assertEquals(Arrays.asList("20001", "20002", "20003"), created[2]);

        assertTrue(service.addMembers(id, Arrays.asList("20004")));
        Object[] added = await("added", 1).get(0);
        assertEquals(Arrays.asList("20001", "20002", "20003", "20004"), added[2]);
        assertEquals(Arrays.asList("20004"), added[3]);

        assertTrue(service.removeMembers(id, Arrays.asList("20002")));
        Object[] removed = await("removed", 1).get(0);
        assertEquals(Arrays.asList("20001", "20003", "20004"), removed[2]);
        assertEquals(Arrays.asList("20002"), removed[3]);
        // Checks that the server-side group list agrees with the member list carried by the
        // removed event.
        assertEquals(Arrays.asList("20001", "20003", "20004"), query().get(id));

        AtomicReference<Group> details = new AtomicReference<>();
        // The details callback runs asynchronously, so the group is handed out through an
        // AtomicReference and polled for up to 5000 ms.
        assertTrue(service.queryGroupDetails(id, (g, members) -> details.set(g)));
        TestSupport.waitFor(() -> null != details.get(), 5000);
        assertEquals(id, details.get().getGroupId());
        assertEquals("Team", details.get().getDisplayName());
        assertEquals(Arrays.asList("20001", "20003", "20004"), details.get().getMembers());

        assertTrue(service.deleteGroup(id));
        assertEquals(id, ((Group) await("deleted", 1).get(0)[1]).getGroupId());
        assertFalse(query().containsKey(id));
    }

    @Test
    public void otherCreateFormsKeepMembersAndGivenMasters() {
        // The blank " " entry is dropped and 20001 is prepended, so every created event lists
        // 20001, 20002, 20003.
        List<String> members = Arrays.asList("20002", " ", "20003");
        List<String> masters = Arrays.asList("20002");
        assertTrue(service.createGroup("custom-1", "A", members));
        assertTrue(service.createGroup("custom-2", "B", members, masters));
        assertTrue(service.createGroup("C", members, masters));
        // Indexing the three rows assumes the created events arrive in the order of the three
        // create calls.
        List<Object[]> created = await("created", 3);
        for (Object[] event : created) {
            assertEquals(Arrays.asList("20001", "20002", "20003"), event[2]);
        }
        assertEquals("A", ((Group) created.get(0)[1]).getDisplayName());
        assertEquals(masters, ((Group) created.get(1)[1]).getMasters());
        assertEquals(masters, ((Group) created.get(2)[1]).getMasters());
    }

    @Test
    public void changingAMissingGroupReportsTheServersError() {
        // Each of the four requests is accepted locally; the failure comes back as an error event
        // rather than as a false return.
        assertTrue(service.deleteGroup("nogroup"));
        assertTrue(service.addMembers("nogroup", Arrays.asList("20002")));
        assertTrue(service.removeMembers("nogroup", Arrays.asList("20002")));
        assertTrue(service.queryGroupDetails("nogroup", (group, members) -> { }));
        // All four error rows carry the 404 code and the missing id echoed in the description.
        for (Object[] event : await("error", 4)) {
            assertEquals("nogroup", ((Group) event[1]).getGroupId());
            assertEquals(404, ((GroupError) event[3]).getCode());
            assertEquals("No group nogroup", ((GroupError) event[3]).getDesc());
        }
    }

    private static List<Object[]> await(String kind, int count) {
        // Polls for up to 5000 ms until at least count rows of the kind exist, then returns all
        // matching rows in the order they were recorded.
        TestSupport.waitFor(() -> of(kind).size() >= count, 5000);
        return of(kind);
    }

    private static List<Object[]> of(String kind) {
        // Each call builds a fresh filtered snapshot, matching rows on element 0, the kind string.
        return events.stream().filter(e -> kind.equals(e[0])).collect(Collectors.toList());
    }

    /** The caller's groups by id, with their members. */
    private Map<String, List<String>> query() {
        // Turns the Group-keyed map from queryGroups into an id-keyed map, so callers can look a
        // group up by its id string.
        AtomicReference<Map<Group, List<String>>> result = new AtomicReference<>();
        assertTrue(service.queryGroups(result::set));
        TestSupport.waitFor(() -> null != result.get(), 5000);
        Map<String, List<String>> groups = new HashMap<>();
        result.get().forEach((group, members) -> groups.put(group.getGroupId(), members));
        return groups;
    }
}
