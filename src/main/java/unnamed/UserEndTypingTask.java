/*
 * Turns an end-of-typing packet into a callback on the client's typing listener. run builds a User
 * from userId, fetches the conversation from the server, and passes both to onEndTyping.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.User;
import com.milatro.messaging.listeners.CallbackListener;
import com.milatro.messaging.listeners.UserTypingEventListener;

import org.json.JSONException;

public final class UserEndTypingTask implements Runnable {
    public final ChatRequest payload;
    public final MilatroClient client;

    public UserEndTypingTask(ChatRequest request, MilatroClient client) {
        this.payload = request;
        this.client = client;
    }

    @Override
    public final void run() {
        this.payload.parse();
        try {
            String convId = this.payload.getString("convId");
            String userId = this.payload.getString("userId");
            // optString falls back to an empty string, so a missing or blank displayName leaves
            // the User's name unset.
            String displayName = this.payload.optString("displayName", "");
            User user = new User(userId);
            if (!StringUtils.isBlank(displayName)) {
                user.setName(displayName);
            }
            this.client.getConversationFromServer(convId, new CallbackListener<Conversation>() {
                @Override
                public final void onSuccess(Conversation conv) {
                    if (conv != null) {
                        // The listener is read when the fetch completes, not when the task starts.
                        // A null conversation or a null listener drops the event.
                        UserTypingEventListener listener = UserEndTypingTask.this.client.userTypingEventListener;
                        if (listener != null) {
                            listener.onEndTyping(conv, user);
                        }
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
