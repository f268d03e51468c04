/*
 * Delivers a room message on client.executor, and only when the room is known and has a listener.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.video.MilatroRoom;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A message sent to the room goes to the room's listener with its sender.
 */
public final class VideoRoomMsgHandler extends PacketHandler {
    @Override
    public final void handle(final ChatRequest request, final MilatroClient client) {
        client.executor.execute(() -> {
            request.parse();
            try {
                final MilatroRoom room = client.rooms.get(request.getString("roomId"));
                if (room != null && room.listener != null) {
                    // "msg" must hold a JSON object. from and msg are read only once a listener is
                    // there to hear them.
                    room.listener.onMessage(room, request.getString("from"), (JSONObject) request.get("msg"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });
    }
}
