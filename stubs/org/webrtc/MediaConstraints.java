// Stand-in for WebRTC's MediaConstraints: mandatory and optional key/value pairs.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaConstraints {
    public final List<KeyValuePair> mandatory = new ArrayList<KeyValuePair>();
    public final List<KeyValuePair> optional = new ArrayList<KeyValuePair>();

    /**
     * Unlike WebRTC's pair, this one has no public getters for key or value.
     */
    public static class KeyValuePair {
        final String key;
        final String value;

        public KeyValuePair(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }
}
