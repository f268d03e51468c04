/*
 * Finishes a join on client.executor. The waiting listener is removed from pendingListeners, and a
 * nonzero r becomes a MilatroError. Otherwise a new MilatroRoom is built from roomId and filled
 * with the reply's tracks.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.messaging.listeners.CallbackListener;
import com.milatro.video.MilatroRoom;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Reply to VIDEO_ENDPOINT_JOIN_ROOM: on r 0 the room, with the tracks listed in the reply, goes
 * to client.rooms and to the CallbackListener waiting in client.pendingListeners.
 */
public final class VideoJoinRoomHandler extends PacketHandler {
    @Override
    public final void handle(final ChatRequest request, final MilatroClient client) {
        client.executor.execute(() -> {
            request.parse();
            try {
                final int r = request.getInt("r");
                final CallbackListener listener = client.pendingListeners.remove(request.getInt("requestId"));
                if (r != 0) {
                    if (listener != null) {
                        listener.onError(new MilatroError(r, request.optString("message", "")));
                    }
                    return;
                }
                final MilatroRoom room = new MilatroRoom(client, request.getString("roomId"));
                final JSONArray tracks = request.getJsonArray("tracks");
                // The null check lets a reply without tracks join an empty room.
                for (int k = 0; tracks != null && k < tracks.length(); k++) {
                    room.addRemoteTrack(tracks.getJSONObject(k));
                }
                // The room is registered before the listener hears of it, so packets for this
                // roomId processed afterwards find it in client.rooms.
                client.rooms.put(room.getId(), room);
                if (listener != null) {
                    listener.onSuccess(room);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });
    }
}
