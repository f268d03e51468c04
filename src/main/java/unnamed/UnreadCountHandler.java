/*
 * Reads an unread-count reply on the calling thread. It passes count to the CallbackListener
 * waiting under requestId in client.pendingListeners, or passes an error when r is nonzero.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.messaging.listeners.CallbackListener;

import org.json.JSONException;

public final class UnreadCountHandler
extends PacketHandler
{
    @Override
    public final void handle(ChatRequest chatRequest, MilatroClient milatroClient) {
        chatRequest.parse();
        try {
            int result = chatRequest.getInt("r");
            int requestId = chatRequest.getInt("requestId");
            CallbackListener listener = milatroClient.pendingListeners.get(requestId);
            if (result == 0) {
                // count is read only on success; if it is absent, the exception is caught below
                // and no callback runs.
                int count = chatRequest.getInt("count");
                if (listener != null) {
                    listener.onSuccess(count);
                }
            } else if (listener != null) {
                // The error uses r as its code with fixed text; the packet's message field is not
                // read here.
                listener.onError(new MilatroError(result, "Failed to get total number of unread conversations."));
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
