/*
 * Completes a pending existence check: the reply's requestId picks the CallbackListener out of
 * client.pendingListeners.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.messaging.listeners.CallbackListener;

import org.json.JSONException;

/**
 * Gives the server's answer, whether the call still exists, to the CallbackListener under
 * requestId; an r other than 0 is an error.
 */
public final class CheckExistCallHandler extends PacketHandler {
    @Override
    public final void handle(final ChatRequest request, final MilatroClient client) {
        request.parse();
        try {
            // A missing r or requestId throws before the removal below, so the listener stays
            // pending.
            final int r = request.getInt("r");
            // remove takes the listener out before r is checked, so a second reply with the same
            // requestId, like an unknown one, finds nothing and returns.
            final CallbackListener listener = client.pendingListeners.remove(request.getInt("requestId"));
            if (listener == null) {
                return;
            }
            if (r == 0) {
                // With r 0, a missing exist field throws after the removal, so that listener hears
                // nothing.
                listener.onSuccess(request.getBoolean("exist"));
            } else {
                listener.onError(new MilatroError(r, request.optString("message", "")));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
