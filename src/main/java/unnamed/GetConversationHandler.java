/*
 * Stores a single fetched conversation and answers its caller. Its store and parse helpers are
 * also used by ConversationLoadHandler for each item of a list reply. parse builds a Conversation
 * owned by the current user. store looks that conversation up by its id and owner, then either
 * inserts it or overwrites the stored row under the same row id.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.Message;
import com.milatro.messaging.listeners.CallbackListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the GET_CONVERSATION reply: stores the fetched "conversation" as the client user's local
 * copy (updating a stored row, else inserting it) and gives it to the listener under requestId.
 */
public final class GetConversationHandler extends PacketHandler {
    @Override
    public final void handle(ChatRequest request, MilatroClient client) {
        request.parse();
        try {
            int r = request.getInt("r");
            // The listener is removed before r is checked, so it is answered at most once
            // whichever way the reply goes.
            CallbackListener listener = client.pendingListeners.remove(request.getInt("requestId"));
            if (r != 0) {
                if (listener != null) {
                    listener.onError(new MilatroError(r, request.optString("message", "Error")));
                }
                return;
            }
            Conversation conv = store(request.json.getJSONObject("conversation"), client);
            if (listener != null) {
                listener.onSuccess(conv);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses a conversation of a reply and stores it as the client user's local copy: updates the
     * stored row, else inserts it and takes its row id.
     */
    static Conversation store(JSONObject item, MilatroClient client) throws JSONException {
        Conversation conv = parse(item, client.getUserId());
        ChatDatabase db = ChatDatabase.getInstance(client.context);
        // The lookup key pairs the conversation id with the owning user id, so the same
        // conversation kept for two users is two rows.
        Conversation stored = db.getConversation(conv.id, conv.clientId);
        if (stored == null) {
            // insertConversation returns a long row id, which is cast here to the int field.
            conv.rowId = (int) db.insertConversation(conv);
        } else {
            conv.rowId = stored.rowId;
            db.updateConversation(conv);
        }
        return conv;
    }

    /**
     * A conversation object of a reply: convId, ended, pinMsgId and lastMsg {id, type, content}.
     */
    static Conversation parse(JSONObject item, String clientId) throws JSONException {
        Conversation conv = new Conversation();
        conv.id = item.getString("convId");
        conv.clientId = clientId;
        // Missing keys fall back to defaults: ended to false and pinMsgId to empty. Without
        // lastMsg, the last message fields keep the Conversation defaults.
        conv.ended = item.optBoolean("ended");
        conv.pinMsgId = item.optString("pinMsgId", "");
        JSONObject last = item.optJSONObject("lastMsg");
        if (last != null) {
            conv.lastMsgId = last.optString("id");
            conv.lastMsgType = Message.Type.getType(last.optInt("type"));
            conv.lastMsgText = last.optString("content");
        }
        return conv;
    }
}
