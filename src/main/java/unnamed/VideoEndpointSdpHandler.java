/*
 * Applies the server's SDP answer on client.executor. The room is found by roomId and the track by
 * localTrackId within room.tracks. The remote description is set through an OfferSdpObserver built
 * with local false, whose success marks the track's remote description ready.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.video.MilatroRoom;
import com.milatro.video.MilatroVideoTrack;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.SessionDescription;

/**
 * The server's answer to a track's offer: "data" (a JSON string with type and sdp) becomes the
 * remote description of the track under localTrackId.
 */
public final class VideoEndpointSdpHandler extends PacketHandler {
    @Override
    public final void handle(final ChatRequest request, final MilatroClient client) {
        client.executor.execute(() -> {
            request.parse();
            try {
                final MilatroRoom room = client.rooms.get(request.getString("roomId"));
                final MilatroVideoTrack track = room == null ? null : room.tracks.get(request.getString("localTrackId"));
                // A packet for an unknown room or track, or for a track that has no peer
                // connection yet, is dropped.
                if (track == null || track.peerConnection == null) {
                    return;
                }
                // data is a string holding JSON, so it is parsed a second time. Its type, such as
                // "answer", must be a canonical SDP type name.
                final JSONObject data = new JSONObject(request.getString("data"));
                track.peerConnection.setRemoteDescription(new OfferSdpObserver(track, false), new SessionDescription(
                        SessionDescription.Type.fromCanonicalForm(data.getString("type")), data.getString("sdp")));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });
    }
}
