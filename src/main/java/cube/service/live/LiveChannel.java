/*
 * Plain data holder for one live channel: its id, name, description and list of sources.
 */
package cube.service.live;

import java.util.List;

/**
 * Live Channel 。
 */
public class LiveChannel {

    public String channelId;

    public String channelName;

    public String channelDescribe;

    public List<String> sourceList;
}
