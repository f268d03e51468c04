/*
 * Runs a typing notice as its own task: it reads convId, userId and an optional displayName from
 * the request and builds a User from them. It then fetches the conversation from the server, and
 * once the conversation arrives it hands the conversation and the user to the client's typing
 * listener.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.User;
import com.milatro.messaging.listeners.CallbackListener;
import com.milatro.messaging.listeners.UserTypingEventListener;

import org.json.JSONException;

/**
 * Tells the typing listener that a user began typing in a conversation (the twin of
 * UserEndTypingTask).
 */
public final class ConversationEventTask implements Runnable {
    public final ChatRequest payload;
    public final MilatroClient client;

    public ConversationEventTask(ChatRequest request, MilatroClient client) {
        this.payload = request;
        this.client = client;
    }

    @Override
    public final void run() {
        this.payload.parse();
        try {
            String convId = this.payload.getString("convId");
            String userId = this.payload.getString("userId");
            // displayName defaults to empty, and a blank or missing name leaves the User with only
            // its id.
            String displayName = this.payload.optString("displayName", "");
            User user = new User(userId);
            if (!StringUtils.isBlank(displayName)) {
                user.setName(displayName);
            }
            this.client.getConversationFromServer(convId, new CallbackListener<Conversation>() {
                @Override
                public final void onSuccess(Conversation conv) {
                    // The listener is read when the fetch succeeds, not when the task starts, so a
                    // listener set or cleared in between is the one that counts. A null
                    // conversation is dropped.
                    UserTypingEventListener listener = ConversationEventTask.this.client.userTypingEventListener;
                    if (conv != null && listener != null) {
                        listener.onTyping(conv, user);
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
