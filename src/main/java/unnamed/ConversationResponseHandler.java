/*
 * Handles the server's reply to a conversation request inline in handle, without the executor. An
 * r of 0 reports success to the StatusListener registered under requestId, then refreshes the
 * conversation from the server and emits an UPDATE change. Any other r reports a MilatroError with
 * the server message, or "Error" if there is none.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.listeners.CallbackListener;

import org.json.JSONException;

public final class ConversationResponseHandler extends PacketHandler {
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
                // convId is read only after onSuccess has run, so a reply without it still counts
                // as a success but raises JSONException and skips the refresh.
                final String convId = request.getString("convId");
                client.getConversationFromServer(convId, new CallbackListener<Conversation>() {
                    @Override
                    public void onSuccess(final Conversation conversation) {
                        if (client.changeEventListener != null) {
                            client.changeEventListener.onChangeEvent(new MilatroChange(MilatroChange.Type.UPDATE, conversation));
                        }
                    }
                });
            } else if (listener != null) {
                listener.onError(new MilatroError(r, request.optString("message", "Error")));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
