/*
 * Callbacks for when a conference is applied for, updated or closed.
 */
package cube.service.conference;

public interface ConferenceListener {

    void onConferenceApplied(Conference conf) ;
    
    void onConferenceClosed();
    
    void onConferenceUpdated(Conference conf);
}
