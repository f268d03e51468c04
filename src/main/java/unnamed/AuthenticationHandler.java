/*
 * Runs on whatever thread calls handle and parses the packet first so the getters have a body. A
 * missing r, or a missing userId when r is 0, throws and is only printed, so the listener hears
 * nothing. An error with no message carries an empty string.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;

import org.json.JSONException;

/**
 * The AUTHEN reply: r 0 sets the user id and tells the connection listener; any other r reaches
 * it as an error.
 */
public final class AuthenticationHandler extends PacketHandler {
    @Override
    public final void handle(ChatRequest request, MilatroClient client) {
        request.parse();
        try {
            int r = request.getInt("r");
            if (r == 0) {
                client.setUserId(request.getString("userId"));
                if (client.connectionListener != null) {
                    client.connectionListener.onConnectionConnected(client);
                }
            } else if (client.connectionListener != null) {
                client.connectionListener.onConnectionError(client, new MilatroError(r, request.optString("message", "")));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
