/*
 * Holds a process-wide table that maps MessageType codes to the PacketHandler for packets of that
 * type, together with the one method every handler implements. The static initializer fills the
 * table once, when the class is first loaded. Each entry is a single instance that serves every
 * packet with that code, so a handler gets all its per-packet data through handle's arguments. A
 * code that was never registered has no entry, and a later put with an equal code replaces the
 * earlier one. Many replies to client requests share SimpleResultHandler, while server-pushed
 * events mostly get their own handlers.
 */
package unnamed;

import com.milatro.MilatroClient;

import java.util.HashMap;

public abstract class PacketHandler {
    /**
     * Keys are the boxed code ints of MessageType entries, and values are shared handler
     * instances.
     */
    public static final HashMap<Integer, PacketHandler> handlers = new HashMap<>();

    /**
     * Implementations receive the packet and the client. EndChatHandler shows one way to do it: it
     * passes the work to client.executor as a task instead of doing it on the calling thread.
     */
    public abstract void handle(ChatRequest resp, MilatroClient client);

    static {
        handlers.put(MessageType.PING.code, new PingHandler());
        handlers.put(MessageType.AUTHEN.code, new AuthenticationHandler());
        // Replies to requests sent by the client mostly map to SimpleResultHandler, and each put
        // creates its own instance.
        handlers.put(MessageType.CALL_START.code, new SimpleResultHandler());
        // Call state pushed by the server and CALL_INFO_FROM_SERVER, further down, both use
        // CallStateEventHandler.
        handlers.put(MessageType.CALL_STATE_FROM_SERVER.code, new CallStateEventHandler());
        handlers.put(MessageType.CALL_SDP_CANDIDATE_FROM_SERVER.code, new CallSignalingHandler());
        handlers.put(MessageType.CALL_STOP.code, new SimpleResultHandler());
        handlers.put(MessageType.CALL_STOP_FROM_SERVER.code, new CallStopFromServerHandler());
        handlers.put(MessageType.CALL_START_FROM_SERVER.code, new CallStartFromServerHandler());
        // Both DTMF codes are plain status replies, each with its own SimpleResultHandler.
        handlers.put(MessageType.CALL_DTMF.code, new SimpleResultHandler());
        handlers.put(MessageType.CALL_DTMF2.code, new SimpleResultHandler());
        handlers.put(MessageType.CALL_INFO.code, new SimpleResultHandler());
        handlers.put(MessageType.CALL_INFO_FROM_SERVER.code, new CallStateEventHandler());
        // Packets from another device and custom messages from the server both go through
        // CustomMessageFromServerHandler.
        handlers.put(MessageType.MSG_FROM_OTHER_DEVICE.code, new CustomMessageFromServerHandler());
        handlers.put(MessageType.PUSH_DEVICE_TOKEN_REGISTER.code, new PushTokenRegisterHandler());
        handlers.put(MessageType.PUSH_DEVICE_TOKEN_UNREGISTER.code, new SimpleResultHandler());
        // CALL_STATE goes to ServerEventHandler, not to the plain reply handler.
        handlers.put(MessageType.CALL_STATE.code, new ServerEventHandler());
        handlers.put(MessageType.CUSTOM_MESSAGE.code, new SimpleResultHandler());
        handlers.put(MessageType.CUSTOM_MESSAGE_FROM_SERVER.code, new CustomMessageFromServerHandler());
        handlers.put(MessageType.TRANSFER_CALL.code, new SimpleResultHandler());
        handlers.put(MessageType.CHANGE_ATTRIBUTE.code, new SimpleResultHandler());
        // Server subscribe events and VIDEO_TRACK_ADDED_FROM_SERVER, further down, share
        // TrackEventHandler.
        handlers.put(MessageType.SUBSCRIBE_FROM_SERVER.code, new TrackEventHandler());
        handlers.put(MessageType.CALL_SDP_CANDIDATE.code, new SimpleResultHandler());
        handlers.put(MessageType.HOLD.code, new SimpleResultHandler());
        handlers.put(MessageType.VIDEO_ENDPOINT_JOIN_ROOM.code, new VideoJoinRoomHandler());
        handlers.put(MessageType.VIDEO_PUBLISH_TRACK.code, new VideoPublishTrackHandler());
        handlers.put(MessageType.VIDEO_ENDPOINT_SDP_FROM_SERVER.code, new VideoEndpointSdpHandler());
        handlers.put(MessageType.VIDEO_ENDPOINT_CANDIDATE_FROM_SERVER.code, new VideoEndpointCandidateHandler());
        handlers.put(MessageType.VIDEO_LEFT_ROOM.code, new SimpleResultHandler());
        handlers.put(MessageType.VIDEO_SUBSCRIBE_TRACK.code, new VideoSubscribeTrackHandler());
        handlers.put(MessageType.VIDEO_UNPUBLISH_TRACK.code, new SimpleResultHandler());
        handlers.put(MessageType.VIDEO_UNSUBSCRIBE_TRACK.code, new SimpleResultHandler());
        handlers.put(MessageType.VIDEO_ROOM_JOINED_FROM_SERVER.code, new VideoRoomJoinedHandler());
        handlers.put(MessageType.VIDEO_TRACK_ADDED_FROM_SERVER.code, new TrackEventHandler());
        handlers.put(MessageType.VIDEO_TRACK_REMOVED_FROM_SERVER.code, new RemoveVideoTrackHandler());
        handlers.put(MessageType.VIDEO_ROOM_LEFT_FROM_SERVER.code, new VideoRoomLeftHandler());
        handlers.put(MessageType.VIDEO_ROOM_SEND_MSG.code, new SimpleResultHandler());
        handlers.put(MessageType.VIDEO_ROOM_MSG_FROM_SERVER.code, new VideoRoomMsgHandler());
        handlers.put(MessageType.CHAT_CREATE_CONVERSATION.code, new SimpleResultHandler());
        handlers.put(MessageType.CHAT_DELETE_CONVERSATION.code, new ConversationDeleteHandler());
        handlers.put(MessageType.CHAT_CONVERSATION_LOAD.code, new ConversationLoadHandler());
        handlers.put(MessageType.CHAT_MESSAGE.code, new SendMessageHandler());
        // Chat messages pushed by the server have their own handler, separate from the reply to
        // the client's own CHAT_MESSAGE above.
        handlers.put(MessageType.CHAT_MESSAGE_FROM_SERVER.code, new ChatMessageFromServerHandler());
        // Message loads and GET_MESSAGES_INFO, further down, both use GetMessagesHandler.
        handlers.put(MessageType.CHAT_MESSAGE_LOAD.code, new GetMessagesHandler());
        // ConversationChangedHandler handles several server notices: message reports, participant
        // removal, revoked messages, agent responses, route timeouts and transfers.
        handlers.put(MessageType.CHAT_MESSAGE_REPORT_FROM_SERVER.code, new ConversationChangedHandler());
        handlers.put(MessageType.CHAT_MESSAGE_REPORT.code, new SimpleResultHandler());
        handlers.put(MessageType.GET_USER_INFO.code, new SimpleResultHandler());
        handlers.put(MessageType.GET_CONVERSATION.code, new GetConversationHandler());
        handlers.put(MessageType.ADD_PARTICIPANTS.code, new SimpleResultHandler());
        handlers.put(MessageType.REMOVE_PARTICIPANTS.code, new SimpleResultHandler());
        handlers.put(MessageType.CHAT_REMOVE_PARTICIPANT_FROM_SERVER.code, new ConversationChangedHandler());
        handlers.put(MessageType.DELETE_MESSAGES.code, new DeleteMessagesHandler());
        handlers.put(MessageType.UPDATE_CONVERSATION.code, new UpdateConversationHandler());
        handlers.put(MessageType.CHAT_BLOCK_USER.code, new SimpleResultHandler());
        handlers.put(MessageType.CHAT_CONVERSATION_FOR_USERS.code, new SimpleResultHandler());
        handlers.put(MessageType.CHAT_UNREAD_CONVERSATION_COUNT.code, new UnreadCountHandler());
        handlers.put(MessageType.CHAT_PIN_MESSAGE.code, new SimpleResultHandler());
        handlers.put(MessageType.CHAT_PIN_MESSAGE_FROM_SERVER.code, new PinMessageHandler());
        handlers.put(MessageType.CHAT_EDIT_MESSAGE.code, new SimpleResultHandler());
        handlers.put(MessageType.CHAT_EDIT_MESSAGE_FROM_SERVER.code, new EditMessageHandler());
        handlers.put(MessageType.CHAT_REVOKE_MESSAGE.code, new SimpleResultHandler());
        handlers.put(MessageType.CHAT_REVOKE_MESSAGE_FROM_SERVER.code, new ConversationChangedHandler());
        handlers.put(MessageType.CHAT_CONVERSATION_ATTACHMENT.code, new SimpleResultHandler());
        // CHAT_SET_ROLE goes to ConversationResponseHandler instead of the plain reply handler.
        handlers.put(MessageType.CHAT_SET_ROLE.code, new ConversationResponseHandler());
        handlers.put(MessageType.GET_MESSAGES_INFO.code, new GetMessagesHandler());
        handlers.put(MessageType.CHAT_USER_BEGIN_TYPING.code, new SimpleResultHandler());
        // End-typing replies use SimpleResultDispatcher, while begin-typing replies use
        // SimpleResultHandler.
        handlers.put(MessageType.CHAT_USER_END_TYPING.code, new SimpleResultDispatcher());
        handlers.put(MessageType.CHAT_USER_BEGIN_TYPING_NOTIFICATION.code, new ConversationEventHandler());
        // End-typing notifications from the server have their own handler, separate from the
        // begin-typing notification handler.
        handlers.put(MessageType.CHAT_USER_END_TYPING_NOTIFICATION.code, new UserEndTypingNotificationHandler());
        handlers.put(MessageType.CHAT_CONVERSATION_ENDED_NOTIFICATION.code, new ConversationEndedNotificationHandler());
        handlers.put(MessageType.CHAT_JOIN_OA_CONVERSATION.code, new SimpleResultHandler());
        handlers.put(MessageType.CHAT_ROUTE_TO_AGENT.code, new SimpleResultHandler());
        handlers.put(MessageType.CHAT_AGENT_RESPONSE.code, new ConversationChangedHandler());
        // EndChatHandler gives only the request to its SimpleResultTask and uses the client just
        // for its executor.
        handlers.put(MessageType.END_CHAT.code, new EndChatHandler());
        // Chat ratings go to ResponseDispatcher.
        handlers.put(MessageType.RATE_CHAT.code, new ResponseDispatcher());
        handlers.put(MessageType.CHAT_USER_UPDATE_INFO.code, new SimpleResultHandler());
        handlers.put(MessageType.TIMEOUT_ROUTE_TO_AGENT.code, new ConversationChangedHandler());
        handlers.put(MessageType.TIMEOUT_ROUTE_TO_QUEUE.code, new ConversationChangedHandler());
        handlers.put(MessageType.CHAT_TRANSFER.code, new SimpleResultHandler());
        handlers.put(MessageType.CHAT_TRANSFER_FROM_SERVER.code, new ConversationChangedHandler());
        handlers.put(MessageType.AGENT_CONTINUE_CHATTING.code, new SimpleResultHandler());
        handlers.put(MessageType.CHAT_TRANSFER_RESPONSE.code, new SimpleResultHandler());
        handlers.put(MessageType.CHAT_SEND_TRANSCRIPT.code, new SimpleResultHandler());
        handlers.put(MessageType.CHAT_REQUEST_LOAD.code, new ChatRequestLoadHandler());
        handlers.put(MessageType.VIDEO_ROOM_MAKE_CALL.code, new SimpleResultHandler());
        handlers.put(MessageType.VIDEO_ROOM_CALL_INVITE.code, new VideoRoomCallInviteHandler());
        handlers.put(MessageType.VIDEO_ROOM_CALL_STATE_FROM_SERVER.code, new CallStateTaskHandler());
        handlers.put(MessageType.VIDEO_ROOM_END_CALL.code, new SimpleResultHandler());
        // An ended room call and a cancelled invite are both handled by RoomCallEndedHandler.
        handlers.put(MessageType.VIDEO_ROOM_END_CALL_FROM_SERVER.code, new RoomCallEndedHandler());
        handlers.put(MessageType.VIDEO_ROOM_CALL_INVITE_CANCEL.code, new RoomCallEndedHandler());
        // Call state pushed by the server goes to CallStateTaskHandler, and the reply to the
        // client's own VIDEO_ROOM_CALL_STATE goes to VideoRoomCallStateHandler.
        handlers.put(MessageType.VIDEO_ROOM_CALL_STATE.code, new VideoRoomCallStateHandler());
        handlers.put(MessageType.VIDEO_ROOM_ENABLE_DISABLE_AUDIO_VIDEO.code, new SimpleResultHandler());
        handlers.put(MessageType.VIDEO_ROOM_ENABLE_DISABLE_AUDIO_VIDEO_NOTIFICATION.code, new VideoRoomEnableDisableAvNotificationHandler());
        // The static block finishes before handlers can be used through this class, so the table
        // is complete at the first lookup.
        handlers.put(MessageType.CHECK_EXIST_CALL.code, new CheckExistCallHandler());
    }
}
