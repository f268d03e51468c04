/*
 * Only the first track whose id matches is handled, and the method returns right after it. The
 * track is removed from room.tracks and from its owner's RemoteParticipant.tracks and released,
 * and only then reported through onVideoTrackRemoved, so the listener receives a track that is
 * already unlinked and released. A missing room or no matching track leaves everything unchanged.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.video.RemoteParticipant;
import com.milatro.video.MilatroRoom;
import com.milatro.video.MilatroVideoTrack;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Finds the track whose id equals the server id in a room from client.rooms, unlinks it, releases it
 * and tells the room's listener.
 */
public final class RemoveVideoTrackTask implements Runnable {
    public final ChatRequest request;
    public final MilatroClient client;

    public RemoveVideoTrackTask(final ChatRequest request, final MilatroClient client) {
        this.request = request;
        this.client = client;
    }

    @Override
    public final void run() {
        this.request.parse();
        try {
            final String roomId = this.request.getString("roomId");
            // The cast expects "track" to be a JSON object. Any other value throws
            // ClassCastException, which the JSONException catch does not handle.
            final JSONObject trackData = (JSONObject) this.request.get("track");
            final String serverTrackId = trackData.getString("serverId");
            final MilatroRoom room = this.client.rooms.get(roomId);
            if (room == null) {
                return;
            }
            MilatroRoom milatroRoom = this.client.rooms.get(roomId);
            if (milatroRoom != null) {
                // The loop walks a copy, so removing entries from room.tracks cannot disturb it.
                List<MilatroVideoTrack> list = new ArrayList<MilatroVideoTrack>(room.tracks.values());
                if (list.size() > 0) {
                    for (int i = 0; i < list.size(); ++i) {
                        final MilatroVideoTrack track = list.get(i);
                        // Tracks whose id is null never match. Matching is done on getId() rather
                        // than on the room.tracks key, because that key may be the track's local
                        // id.
                        if (track.getId() != null && track.getId().equals(serverTrackId)) {
                            // Both keys are removed because SubscribeVideoTrackTask re-keys a
                            // subscribed track under track.localId.
                            room.tracks.remove(serverTrackId);
                            room.tracks.remove(track.localId);
                            final String userId = track.getUserId();
                            // The participant is looked up by the track's user id. A track with no
                            // participant entry is still released and reported.
                            final RemoteParticipant participant = milatroRoom.participants.get(userId);
                            if (participant != null) {
                                participant.tracks.remove(track.getId());
                            }
                            track.release();
                            if (milatroRoom.listener != null) {
                                milatroRoom.listener.onVideoTrackRemoved(milatroRoom, track);
                            }
                            return;
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
