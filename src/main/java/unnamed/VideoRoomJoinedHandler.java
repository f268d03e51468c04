/*
 * Records a joining user on client.executor and tells the room's listener. Packets for an unknown
 * room are ignored.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.video.MilatroRoom;
import com.milatro.video.RemoteParticipant;

import org.json.JSONException;

/**
 * A user joined the room: kept in room.participants, and the room's listener is told.
 */
public final class VideoRoomJoinedHandler extends PacketHandler {
    @Override
    public final void handle(final ChatRequest request, final MilatroClient client) {
        client.executor.execute(() -> {
            request.parse();
            try {
                final MilatroRoom room = client.rooms.get(request.getString("roomId"));
                if (room == null) {
                    return;
                }
                // computeIfAbsent builds a RemoteParticipant from the userId only for a new user.
                // A second join with the same id reuses the stored participant, and the listener
                // is told again.
                final RemoteParticipant participant = room.participants.computeIfAbsent(request.getString("userId"), RemoteParticipant::new);
                if (room.listener != null) {
                    room.listener.onParticipantJoined(room, participant);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });
    }
}
