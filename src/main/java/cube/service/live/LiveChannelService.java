/*
 * Operations on live channels: query, create, delete, start or stop publishing, and get a view.
 * The add and remove methods register LiveChannelListener instances, whose callbacks match the
 * create, delete and publish operations.
 */
package cube.service.live;

import android.view.View;

/**
 * Live Channel Service 。
 */
public interface LiveChannelService {

    void queryLiveChannel(String channelId);

    void createLiveChannel(String name, String describe, String source);

    void deleteLiveChannel(String channelId);

    boolean startPublishLive(String channelId);

    boolean stopPublishLive(String channelId);

    View getLiveView();

    void addLiveChannelListener(LiveChannelListener listener);

    void removeLiveChannelListener(LiveChannelListener listener);
}
