/*
 * Wraps a key and value in a WebRTC MediaConstraints.KeyValuePair and appends it to the given
 * list.
 */
package unnamed;

import java.util.List;

import org.webrtc.MediaConstraints;

public final class MediaConstraintsUtil {
    public static void addKeyValue(String key, String value, List keyValuePairs) {
        keyValuePairs.add(new MediaConstraints.KeyValuePair(key, value));
    }
}
