/*
 * Reports a remote media toggle on client.executor, and only when the room is known and has a
 * listener.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.video.MilatroRoom;
import com.milatro.video.MilatroVideoTrack;

import org.json.JSONException;

/**
 * Another user enabled or disabled the audio or video of a track: the room's listener hears
 * which track (by serverTrackId) and which media.
 */
public final class VideoRoomEnableDisableAvNotificationHandler extends PacketHandler {
    @Override
    public final void handle(final ChatRequest request, final MilatroClient client) {
        client.executor.execute(() -> {
            request.parse();
            try {
                final MilatroRoom room = client.rooms.get(request.getString("roomId"));
                if (room == null || room.listener == null) {
                    return;
                }
                final String serverTrackId = request.getString("serverTrackId");
                // room.tracks is keyed by local track id, as VideoEndpointSdpHandler's lookup
                // shows, so the server id is matched by scanning with getId. mediaType and enable
                // are read only on a match, and no match means no call.
                for (MilatroVideoTrack track : room.tracks.values()) {
                    if (serverTrackId.equals(track.getId())) {
                        room.listener.onTrackMediaChange(room, track, MilatroVideoTrack.MediaType.getType(request.getInt("mediaType")), request.getBoolean("enable"));
                        return;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });
    }
}
