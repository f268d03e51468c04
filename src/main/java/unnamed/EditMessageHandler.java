/*
 * Applies a message edit pushed by the server. newContent is itself a JSON string, and its content
 * field becomes the message text, which is saved to ChatDatabase and announced as a message
 * UPDATE. The conversation is then fetched from the server and announced as well, but only when
 * the edited message is its last message. An edit for a message not found locally changes nothing
 * and fetches nothing.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.Message;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.listeners.CallbackListener;
import com.milatro.messaging.listeners.ChangeEventListener;

import org.json.JSONException;
import org.json.JSONObject;

public final class EditMessageHandler extends PacketHandler {
    @Override
    public final void handle(final ChatRequest request, final MilatroClient client) {
        request.parse();
        try {
            final String convId = request.getString("convId");
            final String msgId = request.getString("msgId");
            final String newContent = request.getString("newContent");
            final JSONObject jsonObject = new JSONObject(newContent);
            final String content = jsonObject.getString("content");
            final Message message = ChatDatabase.getInstance(client.context).getMessage(convId, msgId, client.getUserId(), false);
            if (message != null) {
                message.text = content;
                ChatDatabase.getInstance(client.context).updateMessageContent(message);
                // The listener is captured once, so the later server callback reports to this same
                // listener even if client.changeEventListener is replaced in the meantime.
                final ChangeEventListener changeListener = client.changeEventListener;
                if (changeListener != null) {
                    changeListener.onChangeEvent(new MilatroChange(MilatroChange.Type.UPDATE, message));
                }
                client.getConversationFromServer(convId, new CallbackListener<Conversation>() {
                    @Override
                    public void onSuccess(final Conversation conversation) {
                        if (message.getId().equals(conversation.getLastMsgId()) && changeListener != null) {
                            changeListener.onChangeEvent(new MilatroChange(MilatroChange.Type.UPDATE, conversation));
                        }
                    }
                });
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
