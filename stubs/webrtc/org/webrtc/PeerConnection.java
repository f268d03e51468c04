// Stands in for the WebRTC Android library (org.webrtc).
package org.webrtc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Connection without a network. Every callback runs at once on the caller's thread: an offer
 * holds the media of the local tracks and of the OfferToReceive* constraints, an answer the media
 * of the remote offer; the first local description yields one host candidate; a remote
 * description with media the remote side sends (not recvonly/inactive) brings a remote stream
 * with those tracks (onAddStream before onSetSuccess); both
 * descriptions set make ICE CONNECTED; close and dispose make it CLOSED.
 */
public class PeerConnection {
    private static final String[] KINDS = {"audio", "video"};
    /**
     * Fixed to opus and VP8, while the library offers every codec its encoder and decoder
     * factories support.
     */
    private static final String[] CODECS = {"111 opus/48000/2", "96 VP8/90000"};
    private final Observer observer;
    private final List<MediaStream> localStreams = new ArrayList<>();
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private MediaStream remoteStream;
    private IceConnectionState iceState = IceConnectionState.NEW;

    PeerConnection(Observer observer) {
        this.observer = observer;
    }

    public boolean addStream(MediaStream stream) {
        return localStreams.add(stream);
    }

    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        boolean[] media = new boolean[2];
        for (int i = 0; i < 2; i++) {
            media[i] = sends(i);
            for (MediaConstraints.KeyValuePair pair : constraints.mandatory) {
                media[i] |= pair.getKey().equalsIgnoreCase("OfferToReceive" + KINDS[i]) && "true".equals(pair.getValue());
            }
        }
        describe(sdpObserver, SessionDescription.Type.OFFER, media);
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        if (remoteDescription == null) {
            sdpObserver.onCreateFailure("CreateAnswer can't be called before SetRemoteDescription.");
            return;
        }
        describe(sdpObserver, SessionDescription.Type.ANSWER, remoteMedia(0, false), remoteMedia(1, false));
    }

    private boolean sends(int kind) {
        for (MediaStream stream : localStreams) {
            if (!(kind == 0 ? stream.audioTracks : stream.videoTracks).isEmpty()) {
                return true;
            }
        }
        return false;
    }

    private boolean remoteMedia(int kind, boolean sent) {
        for (String section : remoteDescription.description.split("\nm=")) {
            if (section.startsWith(KINDS[kind] + " ") && !(sent && section.matches("(?s).*a=(recvonly|inactive).*"))) {
                return true;
            }
        }
        return false;
    }

    private void describe(SdpObserver sdpObserver, SessionDescription.Type type, boolean... media) {
        StringBuilder sdp = new StringBuilder("v=0\r\no=- ").append(System.identityHashCode(this))
                .append(" 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\na=group:BUNDLE");
        StringBuilder sections = new StringBuilder();
        for (int i = 0, mid = 0; i < 2; i++) {
            if (media[i]) {
                sdp.append(' ').append(mid);
                sections.append("m=").append(KINDS[i]).append(" 9 UDP/TLS/RTP/SAVPF ").append(CODECS[i], 0, CODECS[i].indexOf(' '))
                        .append("\r\nc=IN IP4 0.0.0.0\r\na=mid:").append(mid++)
                        .append(sends(i) ? "\r\na=sendrecv" : "\r\na=recvonly")
                        .append("\r\na=rtpmap:").append(CODECS[i]).append("\r\n");
            }
        }
        sdp.append("\r\na=msid-semantic: WMS");
        for (MediaStream stream : localStreams) {
            sdp.append(' ').append(stream.getId());
        }
        sdpObserver.onCreateSuccess(new SessionDescription(type, sdp.append("\r\n").append(sections).toString()));
    }

    /**
     * Accepts any description in any state and never calls onSetFailure, while the library rejects
     * descriptions that break the offer/answer order.
     */
    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        boolean first = localDescription == null;
        localDescription = sdp;
        sdpObserver.onSetSuccess();
        if (first) {
            // onIceGatheringChange and onSignalingChange are never called in this stub, unlike the
            // library.
            observer.onIceCandidate(new IceCandidate("0", 0, "candidate:1 1 udp 2122260223 127.0.0.1 9 typ host generation 0"));
        }
        connectIfReady();
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        remoteDescription = sdp;
        boolean audio = remoteMedia(0, true);
        boolean video = remoteMedia(1, true);
        // Only the first remote description with media makes a stream; later ones never add or
        // remove tracks or call onRemoveStream, unlike the library.
        if (remoteStream == null && (audio || video)) {
            // The stream id comes from the msid-semantic line, while the library reads stream ids
            // from the msid attributes of the media.
            Matcher msid = Pattern.compile("a=msid-semantic: WMS (\\S+)").matcher(sdp.description);
            remoteStream = new MediaStream(msid.find() ? msid.group(1) : "default");
            if (audio) {
                remoteStream.addTrack(new AudioTrack());
            }
            if (video) {
                remoteStream.addTrack(new VideoTrack());
            }
            observer.onAddStream(remoteStream);
        }
        sdpObserver.onSetSuccess();
        connectIfReady();
    }

    private void connectIfReady() {
        if (localDescription != null && remoteDescription != null && iceState == IceConnectionState.NEW) {
            // Goes straight from NEW to CONNECTED; the library passes through CHECKING and may
            // also report COMPLETED, DISCONNECTED or FAILED.
            changeState(IceConnectionState.CONNECTED);
        }
    }

    private void changeState(IceConnectionState state) {
        iceState = state;
        observer.onIceConnectionChange(state);
    }

    public boolean addIceCandidate(IceCandidate candidate) {
        // The candidate itself is not checked; the library also returns false for a candidate it
        // cannot parse or apply.
        return remoteDescription != null;
    }

    public void close() {
        if (iceState != IceConnectionState.CLOSED) {
            changeState(IceConnectionState.CLOSED);
        }
    }

    /** Closes, then disposes the local streams, as the library does. */
    public void dispose() {
        close();
        localStreams.forEach(MediaStream::dispose);
        localStreams.clear();
    }

    public static class IceServer {
        public final List<String> urls;
        public final String username;
        public final String password;

        public IceServer(String uri, String username, String password) {
            this.urls = Collections.singletonList(uri);
            this.username = username;
            this.password = password;
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public BundlePolicy bundlePolicy = BundlePolicy.BALANCED;
        public RtcpMuxPolicy rtcpMuxPolicy = RtcpMuxPolicy.REQUIRE;
        public ContinualGatheringPolicy continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE;
        public TcpCandidatePolicy tcpCandidatePolicy = TcpCandidatePolicy.ENABLED;
        public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    public enum BundlePolicy { BALANCED, MAXBUNDLE, MAXCOMPAT }

    public enum RtcpMuxPolicy { NEGOTIATE, REQUIRE }

    public enum ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }

    public enum TcpCandidatePolicy { ENABLED, DISABLED }

    public enum SdpSemantics { PLAN_B, UNIFIED_PLAN }

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();
    }
}
