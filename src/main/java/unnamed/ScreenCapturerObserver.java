/*
 * Builds a CapturerObserver for screen capture by passing the holder and source on, with the third
 * constructor argument set to true.
 */
package unnamed;

import com.milatro.video.CapturerObserver;
import com.milatro.video.FactoryHolder;

import org.webrtc.VideoSource;

/**
 * CapturerObserver of a screen capturer: it answers the holder's screen snapshot listener.
 */
public final class ScreenCapturerObserver extends CapturerObserver {
    public ScreenCapturerObserver(FactoryHolder holder, VideoSource source) {
        super(holder, source, true);
    }
}
