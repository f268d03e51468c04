// Stands in for the WebRTC Android library (org.webrtc).
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
}
