/*
 * Completes a sent message when the server answers. On an r of 0, the listener under requestId is
 * told first and the user's participant seq is advanced. The local message found by localDbId then
 * gets its server id, creation time, seq and SENT state, is saved and announced, and the
 * conversation is refreshed from the server. On any other r, the listener gets an error and the
 * local message is deleted and announced as a DELETE. convId and localDbId are read before either
 * branch, so a reply without them reaches no listener.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.Message;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.User;
import com.milatro.messaging.listeners.CallbackListener;
import com.milatro.messaging.listeners.ChangeEventListener;

import org.json.JSONException;

public final class SendMessageResponseTask implements Runnable {
    public final ChatRequest request;
    public final MilatroClient client;

    public SendMessageResponseTask(final ChatRequest request, final MilatroClient client) {
        this.request = request;
        this.client = client;
    }

    @Override
    public final void run() {
        this.request.parse();
        try {
            final int r = this.request.getInt("r");
            final int requestId = this.request.getInt("requestId");
            final String convId = this.request.getString("convId");
            final String localDbId = this.request.getString("localDbId");
            final StatusListener listener = RequestRegistry.listeners.get(requestId);
            final ChatDatabase db = ChatDatabase.getInstance(this.client.context);
            if (r == 0) {
                if (listener != null) {
                    listener.onSuccess();
                }
                final String msgId = this.request.getString("msgId");
                final int seq = this.request.getInt("seq");
                // created stays 0 when request.json is null. When json is present, a missing
                // created raises JSONException after onSuccess has already been called.
                long created = 0L;
                if (this.request.json != null) {
                    created = this.request.json.getLong("created");
                }
                // The message seq is passed for both seq arguments. A missing participant row is
                // inserted with the MEMBER role.
                if (db.hasParticipant(convId, this.client.getUserId())) {
                    db.updateConversationSeq(convId, this.client.getUserId(), seq, seq);
                } else {
                    db.insertParticipant(convId, this.client.getUserId(), seq, seq, User.Role.MEMBER);
                }
                // The participant row is updated even when the local message is missing. In that
                // case nothing is announced and no refresh happens.
                final Message message = db.getMessage(convId, localDbId, this.client.getUserId(), true);
                if (message == null) {
                    return;
                }
                message.conversationId = convId;
                message.localId = localDbId;
                message.id = msgId;
                message.setCreatedAt(created);
                // The same server time is used for both the creation time and serverTime.
                message.serverTime = created;
                message.sequence = seq;
                message.setState(Message.State.SENT);
                db.updateMessage(message);
                final ChangeEventListener changeListener = this.client.changeEventListener;
                if (changeListener != null) {
                    changeListener.onChangeEvent(new MilatroChange(MilatroChange.Type.UPDATE, message));
                }
                // The refreshed conversation is reported through the listener captured above, not
                // one read again from the client.
                this.client.getConversationFromServer(convId, new CallbackListener<Conversation>() {
                    @Override
                    public void onSuccess(final Conversation conversation) {
                        if (changeListener != null) {
                            changeListener.onChangeEvent(new MilatroChange(MilatroChange.Type.UPDATE, conversation));
                        }
                    }
                });
            } else {
                if (listener != null) {
                    listener.onError(new MilatroError(r, "Failed to send a message"));
                }
                final Message message2 = db.getMessage(convId, localDbId, this.client.getUserId(), true);
                if (message2 != null) {
                    // Only the row for localDbId is deleted, and the DELETE change carries the
                    // message object loaded just before the delete.
                    db.deleteLocalMessages(convId, this.client.getUserId(), new String[]{localDbId});
                    if (this.client.changeEventListener != null) {
                        this.client.changeEventListener.onChangeEvent(new MilatroChange(MilatroChange.Type.DELETE, message2));
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
