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
        client.l.execute(() -> {
            request.parse();
            try {
                final MilatroRoom room = client.L.get(request.getString("roomId"));
                if (room == null || room.f == null) {
                    return;
                }
                final String serverTrackId = request.getString("serverTrackId");
                for (MilatroVideoTrack track : room.h.values()) {
                    if (serverTrackId.equals(track.getId())) {
                        room.f.onTrackMediaChange(room, track, MilatroVideoTrack.MediaType.getType(request.getInt("mediaType")), request.getBoolean("enable"));
                        return;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });
    }
}
