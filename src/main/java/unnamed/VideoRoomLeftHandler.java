/*
 * Removes a leaving user on client.executor and tells the room's listener. Packets for an unknown
 * room are ignored.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.video.MilatroRoom;
import com.milatro.video.RemoteParticipant;

import org.json.JSONException;

/**
 * A user left the room: removed from room.participants, and the room's listener is told.
 */
public final class VideoRoomLeftHandler extends PacketHandler {
    @Override
    public final void handle(final ChatRequest request, final MilatroClient client) {
        client.executor.execute(() -> {
            request.parse();
            try {
                final MilatroRoom room = client.rooms.get(request.getString("roomId"));
                if (room == null) {
                    return;
                }
                final RemoteParticipant participant = room.participants.remove(request.getString("userId"));
                // The listener hears only of a user who was stored, so an unknown userId or a
                // repeated leave is silent.
                if (participant != null && room.listener != null) {
                    room.listener.onParticipantLeft(room, participant);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });
    }
}
