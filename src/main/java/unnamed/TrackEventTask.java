/*
 * Runs a track-added notice for a room the client has joined. The room is found by roomId in
 * client.rooms, the track object is handed to room.addRemoteTrack, and the track it returns goes
 * to the room's listener. A roomId that is not in client.rooms is ignored.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.video.MilatroRoom;
import com.milatro.video.MilatroVideoTrack;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps a track added to a room in client.rooms (room.tracks, and its participant in
 * room.participants) and tells the room's listener.
 */
public final class TrackEventTask implements Runnable {
    public final ChatRequest request;
    public final MilatroClient client;

    public TrackEventTask(final ChatRequest request, final MilatroClient client) {
        this.request = request;
        this.client = client;
    }

    @Override
    public final void run() {
        this.request.parse();
        try {
            final MilatroRoom room = this.client.rooms.get(this.request.getString("roomId"));
            if (room == null) {
                return;
            }
            // "track" must hold a JSON object. The listener is told only after addRemoteTrack has
            // returned.
            final MilatroVideoTrack track = room.addRemoteTrack((JSONObject) this.request.get("track"));
            if (room.listener != null) {
                room.listener.onVideoTrackAdded(room, track);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
