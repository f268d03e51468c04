/*
 * Holds the three parts of a remote ICE candidate unchanged: the media id, the media line index
 * and the candidate line.
 */
package unnamed;

/**
 * A remote ICE candidate as the server sends it, kept until the track can apply it.
 */
public final class IceCandidate2 {
    public final String sdpMid;
    public final int sdpMLineIndex;
    public final String sdp;

    public IceCandidate2(String sdpMid, int sdpMLineIndex, String sdp) {
        this.sdpMid = sdpMid;
        this.sdpMLineIndex = sdpMLineIndex;
        this.sdp = sdp;
    }
}
