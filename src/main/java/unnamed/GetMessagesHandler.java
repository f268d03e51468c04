/*
 * Turns a get-messages reply into Message objects and passes them to the CallbackListener waiting
 * under requestId in client.pendingListeners. Each element of listMsgs is read field by field. Its
 * type-specific content is unpacked into local variables that start at neutral defaults, and then
 * copied onto a new Message. Direction and state depend on whether the sender is the signed-in
 * user. An empty or absent listMsgs is reported as error -100, and a nonzero r as an error that
 * carries the server's message.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.messaging.Message;
import com.milatro.messaging.User;
import com.milatro.messaging.listeners.CallbackListener;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GetMessagesHandler
extends PacketHandler
{
    @Override
    public final void handle(ChatRequest chatRequest, MilatroClient milatroClient) {
        // Parsing and all callbacks run on the thread that calls handle; unlike some other
        // handlers, this one passes nothing to the executor.
        chatRequest.parse();
        try {
            int result = chatRequest.getInt("r");
            int requestId = chatRequest.getInt("requestId");
            // The listener may be null; every callback below is guarded, so with no listener the
            // packet is still parsed and its result discarded.
            CallbackListener listener = milatroClient.pendingListeners.get(requestId);
            if (result == 0) {
                JSONArray messages = chatRequest.getJsonArray("listMsgs");
                // A null or zero-length array falls through to the -100 error below. A non-empty
                // one always ends in onSuccess, even if every item is skipped and the list is
                // empty.
                if (messages != null && messages.length() > 0) {
                    ArrayList<Message> list = new ArrayList<>();
                    for (int i = 0; i < messages.length(); i++) {
                        // getJSONObject throws when an element is not an object; the catch below
                        // then ends the whole handler, so items already built are lost and no
                        // callback is made.
                        JSONObject item = messages.getJSONObject(i);
                        // These opt getters do not throw: a missing string becomes an empty string
                        // and a missing number becomes 0.
                        String convId = item.optString("convId");
                        String localDbId = item.optString("localDbId");
                        String id = item.optString("id");
                        long createdAt = item.optLong("created");
                        String sender = item.optString("user");
                        long seq = item.optLong("seq");
                        // Defaults for the type-specific fields. A type whose case sets none of
                        // them, or whose sub-object is absent, keeps these values on the Message.
                        double latitude = 0.0;
                        double longitude = 0.0;
                        String fileUrl = "";
                        String fileName = "";
                        long fileLength = 0L;
                        String thumbnailUrl = "";
                        int duration = 0;
                        float imageRatio = 0.0f;
                        String stickerName = "";
                        String stickerCategory = "";
                        ArrayList<User> participants = new ArrayList<>();
                        String contact = "";
                        JSONObject content = item.optJSONObject("content");
                        // Items without a content object are skipped and never reach the list.
                        if (content != null) {
                            // Plain text is read from content.content; some cases below replace it
                            // with the whole content object as JSON.
                            String text = content.optString("content", "");
                            // The type comes from the item, not from content; types without a case
                            // here fall to default and keep only the text.
                            Message.Type type = Message.Type.getType(item.optInt("type"));
                            switch (type) {
                                case RENAME_CONVERSATION:
                                case CREATE_CONVERSATION: {
                                    JSONArray participantIds = content.optJSONArray("participants");
                                    if (participantIds != null && participantIds.length() > 0) {
                                        for (int j = 0; j < participantIds.length(); j++) {
                                            String participantId = participantIds.getString(j);
                                            participants.add(new User(participantId));
                                        }
                                    }
                                    // For conversation create and rename events, the whole content
                                    // object, serialized, becomes the message text.
                                    text = content.toString();
                                    break;
                                }
                                case LOCATION: {
                                    JSONObject location = content.optJSONObject("location");
                                    if (location != null) {
                                        // optDouble returns NaN for a missing key, so a location
                                        // object without lat or lon yields NaN rather than 0.0.
                                        latitude = location.optDouble("lat");
                                        longitude = location.optDouble("lon");
                                    }
                                    break;
                                }
                                case CONTACT: {
                                    JSONObject contactObject = content.optJSONObject("contact");
                                    if (contactObject != null) {
                                        contact = contactObject.optString("vcard");
                                    }
                                    break;
                                }
                                case PHOTO: {
                                    JSONObject photo = content.optJSONObject("photo");
                                    if (photo != null) {
                                        // A photo without ratio gives NaN, and the cast to float
                                        // keeps it NaN; the thumbnail and file path become empty
                                        // strings when absent.
                                        imageRatio = (float)photo.optDouble("ratio");
                                        fileUrl = photo.optString("filePath");
                                        thumbnailUrl = photo.optString("thumbnail");
                                    }
                                    break;
                                }
                                case VIDEO: {
                                    JSONObject video = content.optJSONObject("video");
                                    if (video != null) {
                                        imageRatio = (float)video.optDouble("ratio");
                                        fileUrl = video.optString("filePath");
                                        // A missing duration reads as 0 through optInt.
                                        duration = video.optInt("duration");
                                        thumbnailUrl = video.optString("thumbnail");
                                    }
                                    break;
                                }
                                case AUDIO: {
                                    JSONObject audio = content.optJSONObject("audio");
                                    if (audio != null) {
                                        fileUrl = audio.optString("filePath");
                                        duration = audio.optInt("duration");
                                    }
                                    break;
                                }
                                case FILE: {
                                    JSONObject file = content.optJSONObject("file");
                                    if (file != null) {
                                        fileUrl = file.optString("filePath");
                                        fileName = file.optString("filename");
                                        // A missing length reads as 0 through optLong.
                                        fileLength = file.optLong("length");
                                    }
                                    break;
                                }
                                case STICKER: {
                                    JSONObject sticker = content.optJSONObject("sticker");
                                    if (sticker != null) {
                                        stickerCategory = sticker.optString("category");
                                        stickerName = sticker.optString("name");
                                    }
                                    break;
                                }
                                case RATING:
                                case NOTIFICATION: {
                                    // Ratings and notifications, like conversation events, carry
                                    // their whole content JSON as the text.
                                    text = content.toString();
                                    break;
                                }
                                default:
                                    break;
                            }
                            // Read from each item; any nonzero value means deleted.
                            boolean deleted = item.optInt("deletedStatus", 0) != 0;
                            Message message = new Message();
                            message.conversationId = convId;
                            message.localId = localDbId;
                            message.id = id;
                            message.setCreatedAt(createdAt);
                            message.senderId = sender;
                            // senderInfo is optional, and each of its two keys is copied only when
                            // present, so an absent key leaves the Message's own value untouched.
                            JSONObject senderInfo = item.optJSONObject("senderInfo");
                            if (senderInfo != null) {
                                if (senderInfo.has("display_name")) {
                                    message.senderName = senderInfo.optString("display_name");
                                }
                                if (senderInfo.has("avatar_url")) {
                                    message.senderAvatarUrl = senderInfo.optString("avatar_url");
                                }
                            }
                            message.sequence = seq;
                            message.text = text;
                            message.type = type;
                            message.setLatitude(latitude);
                            message.setLongitude(longitude);
                            message.setFileUrl(fileUrl);
                            message.setThumbnailUrl(thumbnailUrl);
                            message.setDuration(duration);
                            message.setImageRatio(imageRatio);
                            message.setContact(contact);
                            message.setFileName(fileName);
                            message.setFileLength(fileLength);
                            // clientId records the signed-in user, the same id that sender is
                            // compared against below.
                            message.clientId = milatroClient.getUserId();
                            message.setStickerCategory(stickerCategory);
                            message.setStickerName(stickerName);
                            // Example: with the signed-in id u1, an item from u1 becomes SEND with
                            // state SENT, and one from u2 becomes RECEIVE with state DELIVERED.
                            if (sender.equals(milatroClient.getUserId())) {
                                message.msgType = Message.MsgType.SEND;
                                message.setState(Message.State.SENT);
                            } else {
                                message.msgType = Message.MsgType.RECEIVE;
                                message.setState(Message.State.DELIVERED);
                            }
                            // metadata is read from content, not from the item, and is set only
                            // when it is a JSON object.
                            JSONObject metadata = content.optJSONObject("metadata");
                            if (metadata != null) {
                                message.setCustomData(metadata);
                            }
                            message.deleted = deleted;
                            list.add(message);
                        }
                    }
                    if (listener != null) {
                        listener.onSuccess(list);
                    }
                    // Returning here skips the no-message error that follows.
                    return;
                }
                if (listener != null) {
                    // -100 is the code this handler uses for an empty or missing listMsgs.
                    listener.onError(new MilatroError(-100, "No message found."));
                }
            } else if (listener != null) {
                // The server's message is passed on, or the text Error when the packet has none.
                listener.onError(new MilatroError(result, chatRequest.optString("message", "Error")));
            }
        }
        catch (JSONException e) {
            // A JSONException from a missing r or requestId, or from a malformed item, is only
            // printed; the listener gets no callback.
            e.printStackTrace();
        }
    }
}
