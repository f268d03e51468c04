/*
 * Completes a publish on client.executor. The StatusListener is looked up in
 * RequestRegistry.listeners by requestId, and a nonzero r becomes a MilatroError. Otherwise the
 * local track named by localTrackId gets its server track id and connection id and is published.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.video.MilatroRoom;
import com.milatro.video.MilatroVideoTrack;

import org.json.JSONException;

/**
 * Reply to VIDEO_PUBLISH_TRACK: on r 0 the track under localTrackId takes its server ids and
 * starts its connection (offer sent as VIDEO_ENDPOINT_SDP), then the listener hears success.
 */
public final class VideoPublishTrackHandler extends PacketHandler {
    @Override
    public final void handle(final ChatRequest request, final MilatroClient client) {
        client.executor.execute(() -> {
            request.parse();
            try {
                final int r = request.getInt("r");
                final StatusListener listener = RequestRegistry.listeners.get(request.getInt("requestId"));
                if (r != 0) {
                    if (listener != null) {
                        listener.onError(new MilatroError(r, request.optString("message", "")));
                    }
                    return;
                }
                final MilatroRoom room = client.rooms.get(request.getString("roomId"));
                final MilatroVideoTrack track = room == null ? null : room.tracks.get(request.getString("localTrackId"));
                if (track != null) {
                    // The ids, taken from serverTrackId and serverPcId, are set before publish
                    // runs, so the track carries them from the start of publishing.
                    track.trackId = request.getString("serverTrackId");
                    track.sessionId = request.getString("serverPcId");
                    track.publish(client.context);
                }
                // Success is reported even when the room or the track is no longer known.
                if (listener != null) {
                    listener.onSuccess();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });
    }
}
