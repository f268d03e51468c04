/*
 * Passes a custom message straight to the connection listener, on the calling thread rather than
 * on the executor.
 */
package unnamed;

import com.milatro.MilatroClient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A custom message from another user or from another device of this user: the connection
 * listener hears its sender ("from") and the "message" object.
 */
public final class CustomMessageFromServerHandler extends PacketHandler {
    @Override
    public final void handle(ChatRequest request, MilatroClient client) {
        request.parse();
        try {
            String from = request.getString("from");
            // Both fields are read before the listener check, so a packet missing either one is
            // only printed.
            JSONObject message = request.json.getJSONObject("message");
            if (client.connectionListener != null) {
                client.connectionListener.onCustomMessage(from, message);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
