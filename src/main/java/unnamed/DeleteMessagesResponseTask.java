/*
 * Applies a server reply to a delete-messages request. On r == 0 it announces each deleted message
 * that exists locally and removes those messages from the local database. When the newest message
 * was among them, it refreshes the conversation's last-message preview, then calls the
 * StatusListener registered under requestId. Otherwise it passes r and the server message to that
 * listener's onError.
 */
package unnamed;

import android.database.Cursor;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.Message;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.listeners.ChangeEventListener;

import org.json.JSONArray;
import org.json.JSONException;

public final class DeleteMessagesResponseTask implements Runnable {

    public final ChatRequest request;
    public final MilatroClient client;

    public DeleteMessagesResponseTask(ChatRequest request, MilatroClient client) {
        this.request = request;
        this.client = client;
    }

    @Override
    public final void run() {
        request.parse();

        try {
            // r and requestId are read with getInt, so a reply missing either throws JSONException
            // and no listener is called.
            int r = request.getInt("r");
            int requestId = request.getInt("requestId");
            // The listener is only read here, not removed from RequestRegistry.
            StatusListener listener = RequestRegistry.listeners.get(requestId);
            if (r == 0) {
                ChatDatabase db = ChatDatabase.getInstance(client.context);
                String convId = request.getString("convId");
                ChangeEventListener changeEventListener = client.changeEventListener;
                JSONArray jsonArray = (JSONArray) request.get("messageIds");
                String[] ids = new String[jsonArray.length()];
                // Each id is looked up before deleteMessages runs, since a message already removed
                // could not be found to build its DELETE change.
                for (int i = 0; i < jsonArray.length(); i++) {
                    ids[i] = jsonArray.getString(i);
                    Message msg = ChatDatabase.getInstance(client.context).getMessage(convId, jsonArray.getString(i), client.getUserId(), false);
                    if (msg != null && changeEventListener != null) {
                        MilatroChange change = new MilatroChange(MilatroChange.Type.DELETE, msg);
                        changeEventListener.onChangeEvent(change);
                    }
                }

                // Both timestamps are read before deletion, because afterwards the newest row
                // would already be gone.
                long lastSendTime = db.getLatestCreatedAt(convId, client.getUserId(), ids);
                long lastServerCreateTime = 0;
                String userId = client.getUserId();
                String query = "SELECT server_created_at FROM messages WHERE conversation_id = ? AND user_id = ? ORDER BY server_created_at DESC LIMIT 1";

                // With no rows for this conversation, the cursor is empty and lastServerCreateTime
                // stays 0.
                Cursor c = db.db.rawQuery(query, new String[]{convId, userId});
                if (c != null && c.moveToFirst()) {
                    lastServerCreateTime = c.getLong(0);
                }
                if (c != null) {
                    c.close();
                }

                db.deleteMessages(convId, client.getUserId(), ids);

                // Equal values mean the newest message was deleted. Deleted times 100 and 200
                // against a newest of 200 rebuild the preview, while a newest of 300 leaves it
                // alone.
                if (lastSendTime == lastServerCreateTime) {
                    Message lastMessage = db.getLastMessage(convId, client.getUserId());
                    Conversation conv = db.getConversation(convId, client.getUserId());
                    if (conv != null) {
                        if (lastMessage != null) {
                            conv.lastMsgType = lastMessage.getType();
                            conv.lastMsgText = lastMessage.getText();
                        } else {
                            conv.lastMsgType = Message.Type.NOTIFICATION;
                            conv.lastMsgText = "";
                        }
                        db.updateConversation(conv);

                        if (changeEventListener != null) {
                            MilatroChange change = new MilatroChange(MilatroChange.Type.UPDATE, conv);
                            changeEventListener.onChangeEvent(change);
                        }
                    }
                }

                // Notify listener
                if (listener != null) {
                    listener.onSuccess();
                }
            } else {
                // The server's r and message are passed to the listener unchanged; a reply
                // without a message gives "Error".
                String message = request.optString("message", "Error");
                if (listener != null) {
                    listener.onError(new MilatroError(r, message));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
