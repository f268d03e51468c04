/*
 * Handles the server's reply to a delete-conversation request. It reports the result code to the
 * StatusListener stored under requestId. On success it also removes the current user's row for
 * that conversation from the local ChatDatabase and announces a DELETE change carrying the loaded
 * Conversation.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.listeners.ChangeEventListener;

import org.json.JSONException;

public final class DeleteConversationTask
implements Runnable
{
    public final MilatroClient client;
    public final ChatRequest response;

    public DeleteConversationTask(ChatRequest chatRequest, MilatroClient milatroClient) {
        this.response = chatRequest;
        this.client = milatroClient;
    }

    @Override
    public final void run() {
        // parse must run before the getters; a missing r or requestId throws JSONException, which
        // is caught below, so no listener is called.
        this.response.parse();
        try {
            int result = this.response.getInt("r");
            int requestId = this.response.getInt("requestId");
            // The listener comes from RequestRegistry.listeners, not from client.pendingListeners as
            // in the message handlers.
            StatusListener statusListener = RequestRegistry.listeners.get(requestId);
            // The listener hears of success before the local row is touched, so it fires even when
            // the conversation is not stored locally.
            if (result == 0) {
                if (statusListener != null) {
                    statusListener.onSuccess();
                }
                String conversationId = this.response.getString("convId");
                ChatDatabase chatDatabase = ChatDatabase.getInstance(this.client.context);
                // The row is loaded first so the change event can carry the Conversation; when
                // none is found, nothing is deleted and no event is sent.
                Conversation conversation = chatDatabase.getConversation(conversationId, this.client.getUserId());
                if (conversation != null) {
                    String userId = this.client.getUserId();
                    String[] args = new String[]{conversationId, userId};
                    chatDatabase.db.execSQL("DELETE FROM conversations WHERE conversation_id = ? AND user_id = ?", args);
                    ChangeEventListener changeEventListener = this.client.changeEventListener;
                    if (changeEventListener != null) {
                        changeEventListener.onChangeEvent(new MilatroChange(MilatroChange.Type.DELETE, conversation));
                    }
                }
            } else if (statusListener != null) {
                // A nonzero r becomes the error code, with the packet's message or the text Error
                // when it has none.
                statusListener.onError(new MilatroError(result, this.response.optString("message", "Error")));
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
