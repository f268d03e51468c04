/*
 * Adds a remote ICE candidate to a track in one of the client's rooms. The track is looked up in
 * room.tracks by localTrackId, which is the key SubscribeVideoTrackTask gives a subscribed track.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.video.MilatroRoom;
import com.milatro.video.MilatroVideoTrack;

import org.json.JSONException;
import org.json.JSONObject;

public final class IceCandidateTask implements Runnable {
    public final ChatRequest request;
    public final MilatroClient client;

    public IceCandidateTask(final ChatRequest request, final MilatroClient client) {
        this.request = request;
        this.client = client;
    }

    @Override
    public final void run() {
        this.request.parse();
        try {
            final String localTrackId = this.request.getString("localTrackId");
            final String data = this.request.getString("data");
            // data is parsed before the room is looked up, so malformed data is logged as a
            // JSONException even when the room is unknown.
            final JSONObject jsonData = new JSONObject(data);
            final String roomId = this.request.getString("roomId");
            final MilatroRoom room = this.client.rooms.get(roomId);
            // Unknown rooms and tracks are ignored. A missing sdpMid, sdpMLineIndex or candidate
            // raises JSONException, which is logged.
            if (room == null) {
                return;
            }
            MilatroVideoTrack track = room.tracks.get(localTrackId);
            if (track == null) {
                return;
            }
            // The three JSON fields are passed to IceCandidate2 in the order sdpMid,
            // sdpMLineIndex, candidate.
            track.addIceCandidate(new IceCandidate2(jsonData.getString("sdpMid"), jsonData.getInt("sdpMLineIndex"), jsonData.getString("candidate")));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
