/*
 * Callbacks for live channel creation and deletion, and for the start and stop of publishing a
 * channel by id.
 */
package cube.service.live;

/**
 * Live Channel Listener 。
 */
public interface LiveChannelListener {

    void onCreateLiveChannel(LiveChannel channel);

    void onDeleteLiveChannel(String channelId);

    void onStartPublishLive(String id);

    void onStopPublishLive(String id);
}
