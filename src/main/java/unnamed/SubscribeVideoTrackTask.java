/*
 * On an r of 0, the reply must carry serverTrackId, serverPcId and roomId. If the room is unknown,
 * the method returns without telling the listener at all. A reply for a track no longer in
 * room.tracks still reports success. On any other r, the listener gets a MilatroError with the
 * server message or a default text.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.video.MilatroRoom;
import com.milatro.video.MilatroVideoTrack;

import org.json.JSONException;

/**
 * Completes a subscribe. The track stored under serverTrackId has serverPcId written to track.sessionId,
 * is re-keyed in room.tracks under track.localId, and is then subscribed.
 */
public final class SubscribeVideoTrackTask implements Runnable {
    public final ChatRequest request;
    public final MilatroClient client;

    public SubscribeVideoTrackTask(final ChatRequest request, final MilatroClient client) {
        this.request = request;
        this.client = client;
    }

    @Override
    public final void run() {
        this.request.parse();
        try {
            final int r = this.request.getInt("r");
            final int requestId = this.request.getInt("requestId");
            final StatusListener listener = RequestRegistry.listeners.get(requestId);
            if (r == 0) {
                final String serverTrackId = this.request.getString("serverTrackId");
                final String serverPcId = this.request.getString("serverPcId");
                final String roomId = this.request.getString("roomId");
                final MilatroRoom room = this.client.rooms.get(roomId);
                if (room == null) {
                    return;
                }
                final MilatroVideoTrack track = room.tracks.get(serverTrackId);
                if (track != null) {
                    // Removing before putting matters when localId equals serverTrackId: the put
                    // then restores the entry instead of leaving it deleted.
                    room.tracks.remove(serverTrackId);
                    track.sessionId = serverPcId;
                    room.tracks.put(track.localId, track);
                    // sessionId is set before subscribe, so the track already holds serverPcId
                    // when subscribing starts.
                    track.subscribe(this.client.context);
                }
                if (listener != null) {
                    listener.onSuccess();
                }
            } else if (listener != null) {
                listener.onError(new MilatroError(r, this.request.optString("message", "Failed to subscribe the video track")));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
