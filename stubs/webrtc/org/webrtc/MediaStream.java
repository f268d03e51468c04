// Stands in for the WebRTC Android library (org.webrtc).
package org.webrtc;

import java.util.LinkedList;
import java.util.List;

/**
 * addTrack here always returns true, while WebRTC's returns false when the native stream refuses
 * the track.
 */
public class MediaStream {
    public final List<AudioTrack> audioTracks = new LinkedList<>();
    public final List<VideoTrack> videoTracks = new LinkedList<>();
    private final String id;

    public MediaStream(String id) {
        this.id = id;
    }

    public boolean addTrack(AudioTrack track) {
        return audioTracks.add(track);
    }

    public boolean addTrack(VideoTrack track) {
        return videoTracks.add(track);
    }

    public String getId() {
        return id;
    }

    /** Disposes the tracks, then empties the stream. */
    public void dispose() {
        audioTracks.forEach(MediaStreamTrack::dispose);
        videoTracks.forEach(MediaStreamTrack::dispose);
        audioTracks.clear();
        videoTracks.clear();
    }
}
