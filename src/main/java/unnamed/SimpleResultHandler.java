package unnamed;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import org.json.JSONException;

/**
 * Looks up the StatusListener registered under requestId. An r of 0 means success. Any other r
 * becomes a MilatroError carrying the server message, or "" if there is none. Without a listener,
 * nothing happens.
 */
public final class SimpleResultHandler extends PacketHandler {
    @Override
    public final void handle(final ChatRequest request, final MilatroClient client) {
        request.parse();
        try {
            final int r = request.getInt("r");
            final int requestId = request.getInt("requestId");
            final StatusListener listener = RequestRegistry.listeners.get(requestId);
            if (r == 0) {
                if (listener != null) {
                    listener.onSuccess();
                }
            } else if (listener != null) {
                listener.onError(new MilatroError(r, request.optString("message", "")));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
