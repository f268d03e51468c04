/*
 * Turns a conversation list reply into stored rows and a List<Conversation> for the caller. The
 * waiting listener is taken out of pendingListeners first, and a nonzero r becomes a MilatroError.
 * Otherwise each item goes through GetConversationHandler.store in order.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.listeners.CallbackListener;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Handles the CHAT_CONVERSATION_LOAD reply: stores the conversations of "listConvs" and gives them
 * to the listener under requestId.
 */
public final class ConversationLoadHandler extends PacketHandler {
    @Override
    public final void handle(ChatRequest request, MilatroClient client) {
        request.parse();
        try {
            int r = request.getInt("r");
            CallbackListener listener = client.pendingListeners.remove(request.getInt("requestId"));
            // With no listener waiting, the reply is dropped before anything is stored.
            if (listener == null) {
                return;
            }
            if (r != 0) {
                listener.onError(new MilatroError(r, request.optString("message", "Error")));
                return;
            }
            JSONArray items = request.json.getJSONArray("listConvs");
            ArrayList<Conversation> list = new ArrayList<>();
            // For a listConvs of two objects the listener gets a list of two, in the reply's
            // order, each with its row id set.
            for (int i = 0; i < items.length(); i++) {
                list.add(GetConversationHandler.store(items.getJSONObject(i), client));
            }
            listener.onSuccess(list);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
