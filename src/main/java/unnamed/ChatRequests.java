/*
 * Turns client-side values into ChatRequest payloads and passes each to client.messageSender.
 * Every method follows the same steps: create a ChatRequest for one MessageType, put its keys,
 * then send. The caller's requestId goes into every payload. The methods are static and share no
 * state, so they can be called in any order. Parameter order differs between methods: some take
 * requestId first and others take client first.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.ConversationFilter;
import com.milatro.messaging.Message;
import com.milatro.messaging.User;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static request builders. Each sends only when client.messageSender is non-null; otherwise
 * the request is dropped with no error or callback.
 */
public final class ChatRequests {
    /**
     * No fields exist, so an instance holds nothing; callers use the static methods directly.
     */
    public ChatRequests() {
    }

    /**
     * callId and code are copied as given; nothing is checked or looked up before sending.
     */
    public static void sendCallState(MilatroClient client, int requestId, String callId, int code) {
        ChatRequest request = new ChatRequest(MessageType.CALL_STATE);
        request.put("requestId", requestId);
        request.put("callId", callId);
        request.put("code", code);

        if (client.messageSender != null) {
            client.messageSender.send(request);
        }
    }

    /**
     * Builds the same three keys as sendCallState; only the MessageType tells the two requests
     * apart.
     */
    public static void sendVideoRoomCallState(MilatroClient client, int requestId, String callId, int code) {
        ChatRequest request = new ChatRequest(MessageType.VIDEO_ROOM_CALL_STATE);
        request.put("requestId", requestId);
        request.put("callId", callId);
        request.put("code", code);

        if (client.messageSender != null) {
            client.messageSender.send(request);
        }
    }

    public static void sendPushTokenRegister(int requestId, MilatroClient client, String deviceToken, String packageName) {
        ChatRequest request = new ChatRequest(MessageType.PUSH_DEVICE_TOKEN_REGISTER);
        request.put("requestId", requestId);
        // deviceType, production and voip are fixed here and cannot be set by the caller.
        request.put("deviceType", 2);
        request.put("production", true);
        request.put("voip", true);
        request.put("packageName", packageName);
        request.put("deviceToken", deviceToken);

        // Not sent when deviceToken is null or empty, even if client.messageSender exists.
        if (client.messageSender != null && !StringUtils.isEmpty(deviceToken)) {
            client.messageSender.send(request);
        }
    }

    /**
     * Unlike registration, this payload adds projectId and userId and leaves out the production
     * and voip flags; the same empty-token guard applies.
     */
    public static void sendPushTokenUnregister(MilatroClient client, String deviceToken, String packageName, String userId, int projectId, int requestId) {
        ChatRequest request = new ChatRequest(MessageType.PUSH_DEVICE_TOKEN_UNREGISTER);
        request.put("requestId", requestId);
        request.put("deviceType", 2);
        request.put("packageName", packageName);
        request.put("deviceToken", deviceToken);
        request.put("projectId", projectId);
        request.put("userId", userId);

        if (client.messageSender != null && !StringUtils.isEmpty(deviceToken)) {
            client.messageSender.send(request);
        }
    }

    public static void sendChatMessage(MilatroClient client, int requestId, Message message) {
        ChatRequest request = new ChatRequest(MessageType.CHAT_MESSAGE);
        request.put("requestId", requestId);
        JSONObject messageData = new JSONObject();
        try {
            // The text is written under both content and text, so the payload carries it twice.
            messageData.put("content", message.getText());
            messageData.put("text", message.getText());
            messageData.put("messageType", message.getType().getValue());
            JSONObject jsonData;
            // Each listed type adds one nested object named after the type; any type not listed
            // here sends only content, text and messageType.
            switch (message.getType()) {
                case CONTACT:
                    jsonData = new JSONObject();
                    jsonData.put("vcard", message.getContact());
                    messageData.put("contact", jsonData);
                    break;
                case PHOTO:
                    jsonData = new JSONObject();
                    jsonData.put("filePath", message.getFileUrl());
                    jsonData.put("thumbnail", message.getThumbnailUrl());

                    // The photo ratio is measured from the local file when a path exists; a null
                    // or empty path falls through to the stored getImageRatio value.
                    if (message.getFilePath() != null && message.getFilePath().length() > 0) {
                        jsonData.put("ratio", StringUtils.getImageRatio(message.getFilePath()));
                    } else {
                        jsonData.put("ratio", message.getImageRatio());
                    }

                    messageData.put("photo", jsonData);
                    break;
                case FILE:
                    jsonData = new JSONObject();
                    jsonData.put("filePath", message.getFileUrl());
                    jsonData.put("filename", message.getFileName());
                    jsonData.put("length", message.getFileLength());
                    messageData.put("file", jsonData);
                    break;
                case LOCATION:
                    jsonData = new JSONObject();
                    jsonData.put("lat", message.getLatitude());
                    jsonData.put("lon", message.getLongitude());
                    messageData.put("location", jsonData);
                    break;
                case VIDEO:
                    jsonData = new JSONObject();
                    jsonData.put("filePath", message.getFileUrl());
                    jsonData.put("thumbnail", message.getThumbnailUrl());

                    // Unlike PHOTO, the video ratio is measured from the thumbnail path; the local
                    // video path is not used for it.
                    if (message.getThumbnail() != null && message.getThumbnail().length() > 0) {
                        jsonData.put("ratio", StringUtils.getImageRatio(message.getThumbnail()));
                    } else {
                        jsonData.put("ratio", message.getImageRatio());
                    }

                    jsonData.put("duration", message.getDuration());
                    messageData.put("video", jsonData);
                    break;
                case AUDIO:
                    jsonData = new JSONObject();
                    jsonData.put("filePath", message.getFileUrl());
                    jsonData.put("duration", message.getDuration());
                    messageData.put("audio", jsonData);
                    break;
                case STICKER:
                    jsonData = new JSONObject();
                    jsonData.put("category", message.getStickerCategory());
                    jsonData.put("name", message.getStickerName());
                    messageData.put("sticker", jsonData);
            }

            // metadata is added only when custom data exists, so a null leaves the key out rather
            // than sending an empty object.
            JSONObject metaData = message.getCustomData();
            if (metaData != null) {
                messageData.put("metadata", metaData);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        request.put("message", messageData);
        // type is also repeated at the top level, beside the nested messageType.
        request.put("type", message.getType().getValue());
        request.put("convId", message.getConversationId());
        // localDbId carries the message's local id alongside convId.
        request.put("localDbId", message.getLocalId());
        if (client.messageSender != null) {
            client.messageSender.send(request);
        }
    }

    /**
     * The message supplies the position sent as lastMsgSeq and lastMsgTimestamp, namely its
     * sequence and creation time; status is sent as given.
     */
    public static void sendMessageReport(MilatroClient client, int requestId, Message message, int status) {
        ChatRequest request = new ChatRequest(MessageType.CHAT_MESSAGE_REPORT);
        request.put("lastMsgSeq", message.getSequence());
        request.put("lastMsgTimestamp", message.getCreatedAt());
        request.put("status", status);
        request.put("convId", message.getConversationId());
        request.put("requestId", requestId);
        if (client.messageSender != null) {
            client.messageSender.send(request);
        }
    }

    /**
     * Both update-time bounds and limit are always sent; the other filters are added only when
     * set.
     */
    public static void sendConversationLoad(int requestId, MilatroClient client, long lastUpdateGreater, long lastUpdateSmaller, int limit, boolean loadAllConversations, boolean unread, String oaId, List<Conversation.ChannelType> channelTypes, ConversationFilter.ConversationFilterChatSupportStatus status) {
        ChatRequest request = new ChatRequest(MessageType.CHAT_CONVERSATION_LOAD);
        request.put("lastUpdateGreater", lastUpdateGreater);
        request.put("lastUpdateSmaller", lastUpdateSmaller);
        request.put("limit", limit);
        request.put("requestId", requestId);

        // False flags are left out instead of being sent as false, so unread=false and a missing
        // unread look the same to the receiver.
        if (loadAllConversations) {
            request.put("loadAllConversations", true);
        }

        if (unread) {
            request.put("unread", true);
        }

        if (oaId != null) {
            request.put("oaId", oaId);
        }

        // A null or empty list sends no channelTypes key; otherwise each type becomes its
        // getValue, in list order, so two types give a two-element array.
        if (channelTypes != null && !channelTypes.isEmpty()) {
            JSONArray propValue = new JSONArray();
            for (int i = 0; i < channelTypes.size(); i++) {
                propValue.put((channelTypes.get(i)).getValue());
            }
            request.put("channelTypes", propValue);
        }

        // The chat-support status is sent under the key ended, not status.
        if (status != null) {
            request.put("ended", status.getValue());
        }

        if (client.messageSender != null) {
            client.messageSender.send(request);
        }
    }

    public static void sendMessageLoad(int requestId, MilatroClient client, String conversationId, long seqGreater, long seqSmaller, int limit, String sort, int loadDeletedMessage, int loadDeletedMessageContent, boolean allowToLoadHistory) {
        ChatRequest request = new ChatRequest(MessageType.CHAT_MESSAGE_LOAD);
        request.put("requestId", requestId);
        request.put("seqGreater", seqGreater);
        request.put("seqSmaller", seqSmaller);
        request.put("convId", conversationId);
        // sort is passed through as a string without checking; loadDeletedMessage and
        // loadDeletedMessageContent are sent as the given ints.
        request.put("sort", sort);
        request.put("limit", limit);
        request.put("loadDeletedMessage", loadDeletedMessage);
        request.put("loadDeletedMessageContent", loadDeletedMessageContent);

        // allowToLoadHistory appears only when true, as with the optional flags in
        // sendConversationLoad.
        if (allowToLoadHistory) {
            request.put("allowToLoadHistory", allowToLoadHistory);
        }

        if (client.messageSender != null) {
            client.messageSender.send(request);
        }
    }

    public static void sendUserUpdateInfo(MilatroClient client, int requestId, User user) {
        ChatRequest request = new ChatRequest(MessageType.CHAT_USER_UPDATE_INFO);
        request.put("requestId", requestId);
        // Payload keys use snake-case names that differ from the getters: getName goes to
        // display_name and getIpAddress to ipaddress.
        request.put("display_name", user.getName());
        request.put("email", user.getEmail());
        request.put("avatar_url", user.getAvatarUrl());
        request.put("phone", user.getPhone());
        request.put("location", user.getLocation());
        request.put("browser", user.getBrowser());
        request.put("platform", user.getPlatform());
        request.put("device", user.getDevice());
        request.put("ipaddress", user.getIpAddress());
        request.put("hostname", user.getHostName());
        request.put("useragent", user.getUserAgent());
        if (client.messageSender != null) {
            client.messageSender.send(request);
        }
    }
}
