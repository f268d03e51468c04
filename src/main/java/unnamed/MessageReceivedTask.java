/*
 * Applies one incoming chat-message packet to the local store and notifies listeners. After
 * parsing the payload, run upserts the sender as a User and makes sure both the sender and the
 * signed-in user are participants of the conversation. When the packet carries a message object,
 * run builds a Message from the fields for its type. A received message is acknowledged with a
 * report before it is inserted. The conversation is then fetched from the server, and the change
 * listener gets an INSERT for the message plus an UPDATE or INSERT for the conversation. A
 * JSONException stops the run, and everything written before it stays.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.Message;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.User;
import com.milatro.messaging.listeners.CallbackListener;
import com.milatro.messaging.listeners.ChangeEventListener;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MessageReceivedTask implements Runnable {
    public final ChatRequest payload;
    public final MilatroClient event;

    public MessageReceivedTask(ChatRequest chatRequest, MilatroClient milatroClient) {
        this.payload = chatRequest;
        this.event = milatroClient;
    }

    @Override
    public final void run() {
        // parse() runs before every getString and before json is read, since all the fields below
        // come from this payload.
        this.payload.parse();
        try {
            final ChatDatabase chatDatabaseHelper = ChatDatabase.getInstance(this.event.context);
            String senderId = this.payload.getString("from");
            String senderName = this.payload.getString("displayName");
            String avatarUrl = this.payload.getString("avatarUrl");
            String role = this.payload.getString("role");
            User user = chatDatabaseHelper.findUser(senderId);
            boolean userExists = false;
            // A stored user is reused and later updated; an unknown id gets a new User, which is
            // inserted below whatever its name and avatar hold.
            if (user == null) {
                user = new User(senderId);
            } else {
                userExists = true;
            }
            // Name and avatar are set from the packet even when blank, and the message below takes
            // its sender name and avatar from this object.
            user.setName(senderName);
            user.setAvatarUrl(avatarUrl);
            if (userExists) {
                // Only refresh a stored user when the packet carries profile data
                if (senderName.trim().length() > 0 || avatarUrl.trim().length() > 0) {
                    chatDatabaseHelper.updateUser(user);
                }
            } else {
                chatDatabaseHelper.insertUser(user);
            }
            final String conversationId = this.payload.getString("convId");
            String messageId = this.payload.getString("msgId");

            JSONObject eventData = this.payload.json;
            long createdAt;
            // org.json's optLong gives 0 for a missing key, so a missing createdTime and a missing
            // json object both give 0; seq follows the same rule.
            if (eventData != null) {
                createdAt = eventData.optLong("createdTime");
            } else {
                createdAt = 0L;
            }
            long seq;
            if (eventData != null) {
                seq = eventData.optLong("seq");
            } else {
                seq = 0L;
            }
            JSONObject messageJson;
            if (eventData != null) {
                messageJson = eventData.optJSONObject("message");
            } else {
                messageJson = null;
            }

            Message.MsgType msgType;
            // A packet whose sender id equals the signed-in user's id is stored as SEND; any other
            // sender gives RECEIVE.
            if (senderId.equals(this.event.getUserId())) {
                msgType = Message.MsgType.SEND;
            } else {
                msgType = Message.MsgType.RECEIVE;
            }
            // A sender who is new to the conversation is added with seq in both sequence arguments
            // and the role named in the packet.
            if (!chatDatabaseHelper.hasParticipant(conversationId, senderId)) {
                chatDatabaseHelper.insertParticipant(conversationId, senderId, seq, seq, User.Role.getRole(role));
            }
            // If the signed-in user is not yet a participant, the row is inserted with seq and 0.
            // Otherwise only a received message moves last_msg_received_seq: for example, seq 42
            // sets it to 42 for this conversation and user. A sent message leaves the row as it
            // is.
            if (!chatDatabaseHelper.hasParticipant(conversationId, this.event.getUserId())) {
                chatDatabaseHelper.insertParticipant(conversationId, this.event.getUserId(), seq, 0L, User.Role.MEMBER);
            } else if (msgType == Message.MsgType.RECEIVE) {
                String userId = this.event.getUserId();
                String[] args = new String[3];
                args[0] = String.valueOf(seq);
                args[1] = conversationId;
                args[2] = userId;
                chatDatabaseHelper.db.execSQL("UPDATE participants SET last_msg_received_seq = ? WHERE conversation_id = ? AND user_id =? ",
                        args);
            }

            // Without a message object the run ends here: the user and participant writes stay,
            // but no Message is stored and no listener fires.
            if (messageJson != null) {
                this.payload.getString("convName");
                double latitude = 0.0;
                double longitude = 0.0;
                String fileUrl = "";
                String fileName = "";
                long fileLength = 0L;
                String thumbnailUrl = "";
                int duration = 0;
                float imageRatio = 0.0F;
                String stickerName = "";
                String stickerCategory = "";
                ArrayList<User> participants = new ArrayList<>();
                String contact = "";
                String content = messageJson.optString("content", "");
                // The type comes from the packet's integer type field, not from the message
                // object. Each case reads its own sub-object and keeps the defaults above when
                // that sub-object is absent.
                Message.Type type = Message.Type.getType(this.payload.getInt("type"));
                switch (type) {
                    case CREATE_CONVERSATION:
                    case NOTIFICATION: {
                        JSONArray participantIds = messageJson.optJSONArray("participants");
                        if (participantIds != null && participantIds.length() > 0) {
                            for (int i = 0; i < participantIds.length(); i++) {
                                String participantId = participantIds.getString(i);
                                participants.add(new User(participantId));
                            }
                        }
                        // Notification-style types store the whole message object as text, so
                        // content becomes its JSON string instead of the content field.
                        content = messageJson.toString();
                        break;
                    }
                    case LOCATION: {
                        JSONObject location = messageJson.optJSONObject("location");
                        if (location != null) {
                            // optDouble gives NaN for a missing key, so a location object without
                            // lat or lon stores NaN, not 0.0.
                            latitude = location.optDouble("lat");
                            longitude = location.optDouble("lon");
                        }
                        break;
                    }
                    case CONTACT: {
                        JSONObject contactJson = messageJson.optJSONObject("contact");
                        if (contactJson != null) {
                            contact = contactJson.optString("vcard");
                        }
                        break;
                    }
                    case PHOTO: {
                        JSONObject photo = messageJson.optJSONObject("photo");
                        if (photo != null) {
                            // A missing ratio comes back as NaN and stays NaN after the float
                            // cast. A missing filePath or thumbnail comes back as an empty string.
                            imageRatio = (float) photo.optDouble("ratio");
                            fileUrl = photo.optString("filePath");
                            thumbnailUrl = photo.optString("thumbnail");
                        }
                        break;
                    }
                    case VIDEO: {
                        JSONObject video = messageJson.optJSONObject("video");
                        if (video != null) {
                            imageRatio = (float) video.optDouble("ratio");
                            fileUrl = video.optString("filePath");
                            // optInt gives 0 when duration is absent.
                            duration = video.optInt("duration");
                            thumbnailUrl = video.optString("thumbnail");
                        }
                        break;
                    }
                    case AUDIO: {
                        JSONObject audio = messageJson.optJSONObject("audio");
                        if (audio != null) {
                            fileUrl = audio.optString("filePath");
                            duration = audio.optInt("duration");
                        }
                        break;
                    }
                    case FILE: {
                        JSONObject file = messageJson.optJSONObject("file");
                        if (file != null) {
                            fileUrl = file.optString("filePath");
                            fileName = file.optString("filename");
                            // optLong gives 0 when length is absent.
                            fileLength = file.optLong("length");
                        }
                        break;
                    }
                    case STICKER: {
                        JSONObject sticker = messageJson.optJSONObject("sticker");
                        if (sticker != null) {
                            stickerCategory = sticker.optString("category");
                            stickerName = sticker.optString("name");
                        }
                        break;
                    }
                    case RENAME_CONVERSATION:
                        content = messageJson.toString();
                        break;
                    // Text and any other type keep the content string, which is empty when the
                    // message has no content field.
                    default:
                        break;
                }

                Message message = new Message();
                message.conversationId = conversationId;
                message.id = messageId;
                message.setCreatedAt(createdAt);
                message.senderId = senderId;
                message.senderName = user.getName();
                message.senderAvatarUrl = user.getAvatarUrl();
                message.sequence = seq;
                message.text = content;
                message.type = type;
                message.msgType = msgType;
                if (msgType == Message.MsgType.RECEIVE) {
                    message.setState(Message.State.DELIVERED);
                } else {
                    message.setState(Message.State.SENT);
                }
                message.setLatitude(latitude);
                message.setLongitude(longitude);
                message.setFileUrl(fileUrl);
                message.setThumbnailUrl(thumbnailUrl);
                message.setDuration(duration);
                message.setImageRatio(imageRatio);
                message.setContact(contact);
                message.setFileName(fileName);
                message.setFileLength(fileLength);
                // clientId is set to the signed-in user's id for both directions.
                message.clientId = this.event.getUserId();
                message.setStickerCategory(stickerCategory);
                message.setStickerName(stickerName);
                JSONObject metadata = messageJson.optJSONObject("metadata");
                // Custom data is set only when metadata is a JSON object; otherwise the Message
                // keeps its own default.
                if (metadata != null) {
                    message.setCustomData(metadata);
                }
                if (msgType == Message.MsgType.RECEIVE) {
                    // Acknowledge delivery of an incoming message with a fresh request id
                    int requestId;
                    // The counter is bumped under the registry's lock, so two tasks running at
                    // once never get the same id. Pre-increment makes the first id one above the
                    // starting seed.
                    synchronized (RequestRegistry.listenerLock) {
                        requestId = ++RequestRegistry.requestIdSeed;
                    }
                    // The delivery report goes out before the message is inserted locally.
                    ChatRequests.sendMessageReport(this.event, requestId, message, 1);
                }
                chatDatabaseHelper.insertMessage(message);
                // The listener is read once here, and the same reference is used by the callback
                // and by the message event.
                final ChangeEventListener listener = this.event.changeEventListener;
                // Read before the fetch, which stores the conversation: one stored for the current
                // user (by a load, a fetch or an earlier message) is already held.
                final boolean known = chatDatabaseHelper.getConversation(conversationId, this.event.getUserId()) != null;
                // The message INSERT below fires right after the fetch is requested, so whether it
                // comes before or after the conversation event depends on when onSuccess runs.
                this.event.getConversationFromServer(conversationId, new CallbackListener<Conversation>() {
                    @Override
                    public final void onSuccess(Conversation conversation) {
                        // A conversation held before this message gives UPDATE. Otherwise the
                        // conversation is inserted and takes the returned row id.
                        if (known) {
                            if (listener != null) {
                                MilatroChange change = new MilatroChange(MilatroChange.Type.UPDATE, conversation);
                                listener.onChangeEvent(change);
                            }
                        } else {
                            // The long returned by insertConversation is narrowed to int for
                            // rowId.
                            conversation.rowId = (int) ChatDatabase.getInstance(MessageReceivedTask.this.event.context).insertConversation(conversation);
                            if (listener != null) {
                                MilatroChange change = new MilatroChange(MilatroChange.Type.INSERT, conversation);
                                listener.onChangeEvent(change);
                            }
                        }
                    }
                });
                if (listener != null) {
                    listener.onChangeEvent(new MilatroChange(MilatroChange.Type.INSERT, message));
                }
            }
        } catch (JSONException e) {
            // A JSON failure is only printed, and any rows written before it are not undone.
            e.printStackTrace();
        }
    }
}
