/*
 * Handles a conversation-ended request. It parses the request and loads the named conversation for
 * the current user. If that conversation is not already ended, it marks it ended, saves it, and
 * reports it along with the user named in endedby.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.User;

import org.json.JSONException;

/**
 * Marks a stored conversation as ended and notifies client.conversationEndedListener.
 */
public final class ConversationEndedTask implements Runnable {

    public final ChatRequest request;
    public final MilatroClient client;

    public ConversationEndedTask(ChatRequest request, MilatroClient client) {
        this.request = request;
        this.client = client;
    }

    @Override
    public final void run() {
        // parse must run before the getString calls read convId and endedby.
        request.parse();

        try {
            String conversationId = request.getString("convId");
            String userId = request.getString("endedby");
            ChatDatabase db = ChatDatabase.getInstance(client.context);
            Conversation conv = db.getConversation(conversationId, client.getUserId());
            // The ended check makes a repeated end event update and notify only once.
            if (conv != null && !conv.isEnded()) {
                conv.ended = true;
                db.updateConversation(conv);
                User user = db.findUser(userId);
                if (client.conversationEndedListener != null) client.conversationEndedListener.onConversationEnded(conv, user);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
