/*
 * A single callback that delivers the Conference found by a query.
 */
package cube.service.conference;

public interface QueryConferenceListener {

    void onQueryConference(Conference conference);
}
