/*
 * Stores a pin or unpin pushed by the server on the locally saved conversation and announces it as
 * a conversation UPDATE. A conversation not found in ChatDatabase is left alone.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.MilatroChange;

import org.json.JSONException;

public final class PinMessageHandler extends PacketHandler {
    @Override
    public final void handle(final ChatRequest request, final MilatroClient client) {
        request.parse();
        try {
            final String pinnedMsgId = request.getString("msgId");
            final String convId = request.getString("convId");
            final boolean pin = request.getBoolean("isPin");
            final Conversation conversation = ChatDatabase.getInstance(client.context).getConversation(convId, client.getUserId());
            if (conversation != null) {
                if (pin) {
                    conversation.pinMsgId = pinnedMsgId;
                } else {
                    // Unpinning clears pinMsgId to an empty string whatever msgId was sent, so any
                    // pinned message is unpinned. msgId must still be present, or JSONException is
                    // raised first.
                    conversation.pinMsgId = "";
                }
                ChatDatabase.getInstance(client.context).updateConversation(conversation);
                if (client.changeEventListener != null) {
                    client.changeEventListener.onChangeEvent(new MilatroChange(MilatroChange.Type.UPDATE, conversation));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
