package unnamed;

import com.milatro.MilatroClient;
import com.milatro.video.MilatroRoom;
import com.milatro.video.RemoteParticipant;

import org.json.JSONException;

/**
 * A user left the room: removed from room.e, and the room's listener is told.
 */
public final class VideoRoomLeftHandler extends PacketHandler {
    @Override
    public final void handle(final ChatRequest request, final MilatroClient client) {
        client.l.execute(() -> {
            request.parse();
            try {
                final MilatroRoom room = client.L.get(request.getString("roomId"));
                if (room == null) {
                    return;
                }
                final RemoteParticipant participant = room.e.remove(request.getString("userId"));
                if (participant != null && room.f != null) {
                    room.f.onParticipantLeft(room, participant);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });
    }
}
