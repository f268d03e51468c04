/*
 * Parses the packet on the thread that calls handle; a missing convId throws and is only printed,
 * so nothing is fetched.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.listeners.CallbackListener;

import org.json.JSONException;

/**
 * A server push that changed a conversation (report, participant removed, message revoked, agent
 * response, routing timeout, transfer): refetches the conversation named by convId and reports it
 * as an UPDATE.
 */
public final class ConversationChangedHandler extends PacketHandler {
    @Override
    public final void handle(final ChatRequest request, final MilatroClient client) {
        request.parse();
        try {
            // Only onSuccess is overridden here. changeEventListener is checked when the fetched
            // conversation arrives, not when the request is sent, so a listener set in between
            // still hears the change.
            client.getConversationFromServer(request.getString("convId"), new CallbackListener<Conversation>() {
                @Override
                public void onSuccess(final Conversation conversation) {
                    if (client.changeEventListener != null) {
                        client.changeEventListener.onChangeEvent(new MilatroChange(MilatroChange.Type.UPDATE, conversation));
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
