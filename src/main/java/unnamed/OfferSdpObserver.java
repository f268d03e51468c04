/*
 * Serves as the SdpObserver for both sides of a track's offer and answer. The local instance sends
 * the offer and then observes its own setLocalDescription, while the remote instance observes
 * setRemoteDescription of the server's answer. Whichever of the two finishes second releases the
 * ICE candidates queued on the track.
 */
package unnamed;

import com.milatro.video.MilatroVideoTrack;
import com.milatro.video.PeerConnectionObserver;

import java.util.ArrayList;
import java.util.List;

import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

/**
 * With local set, sends the created offer to the server as VIDEO_ENDPOINT_SDP and sets it as the
 * local description; otherwise it watches the server's answer being set. Each success sets the
 * track's matching flag.
 */
public final class OfferSdpObserver implements SdpObserver {
    private final MilatroVideoTrack track;
    private final boolean local;

    public OfferSdpObserver(MilatroVideoTrack track, boolean local) {
        this.track = track;
        this.local = local;
    }

    @Override
    public void onCreateSuccess(SessionDescription sdp) {
        // The offer goes to the server before it is set locally. This same observer is passed on,
        // so its onSetSuccess marks peerReady.
        PeerConnectionObserver.send(this.track, MessageType.VIDEO_ENDPOINT_SDP, "type", sdp.type.canonicalForm(), "sdp", sdp.description);
        this.track.peerConnection.setLocalDescription(this, sdp);
    }

    /**
     * Candidates queued before both flags were set are applied once they are, in arrival order.
     */
    @Override
    public void onSetSuccess() {
        // The two observers may finish on different threads, so the flags and the drain share the
        // track's lock. If the local side finishes first, peerReady is true but nothing drains
        // until the remote side sets remoteDescriptionReady.
        synchronized (this.track) {
            if (this.local) {
                this.track.peerReady = true;
            } else {
                this.track.remoteDescriptionReady = true;
            }
            if (this.track.peerReady && this.track.remoteDescriptionReady) {
                List<IceCandidate2> queued = new ArrayList<>();
                this.track.pendingCandidates.drainTo(queued);
                for (IceCandidate2 candidate : queued) {
                    this.track.addIceCandidate(candidate);
                }
            }
        }
    }

    @Override
    public void onCreateFailure(String error) {
    }

    @Override
    public void onSetFailure(String error) {
    }
}
