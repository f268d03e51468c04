/*
 * Checks how the chat client stores, reports and raises pushed chat events and how it parses
 * loaded messages, reading back ChatDatabase and the server's received packets. Each test connects
 * as user me; receive pushes one text message and waits until it has raised two changes, the
 * message and then its conversation, so later assertions index into changes by that count. Replies
 * come from reply, or from the driver set before connecting for GET_CONVERSATION.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.milatro.ClientTestBase;
import com.milatro.listener.MilatroConnectionListener;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.Message;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.User;
import com.milatro.messaging.listeners.UserTypingEventListener;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

public class ChatPushTest extends ClientTestBase {
    /**
     * The database instance for the client's context, read directly to check what was stored.
     */
    private ChatDatabase db;

    /** The server answers GET_CONVERSATION with a conversation whose last message is m1; "gone" is refused. */
    @Before
    public void connectAsMe() throws Exception {
        // Only GET_CONVERSATION requests get a reply from the driver; the id gone is answered with
        // r 4, which shows up as "4 Error", and any other id gets a conversation whose last
        // message is m1.
        server.setDriver(p -> p.getInt("service") != MessageType.GET_CONVERSATION.code ? null
                : List.of("gone".equals(p.getString("convId"))
                        ? packet(p.getInt("service"), "r", 4, "requestId", p.getInt("requestId"))
                        : packet(p.getInt("service"), "r", 0, "requestId", p.getInt("requestId"), "conversation",
                                new JSONObject().put("convId", p.getString("convId")).put("lastMsg", new JSONObject().put("id", "m1")))));
        connect("me");
        db = ChatDatabase.getInstance(client.context);
    }

    private void receive(String from) throws Exception {
        receive(from, "c1");
    }

    private void receive(String from, String convId) throws Exception {
        // Counting from the current size lets receive be called repeatedly: each message must add
        // exactly two changes.
        int before = changes.size();
        push(MessageType.CHAT_MESSAGE_FROM_SERVER, "from", from, "displayName", "Ann", "avatarUrl", "a.png", "role", "member",
                "convId", convId, "convName", "Chat", "msgId", "m1", "createdTime", 1700, "seq", 5, "type", Message.Type.TEXT.getValue(),
                "message", new JSONObject().put("content", "hello"));
        waitUntil(() -> changes.size() == before + 2);
    }

    @Test
    public void incomingMessageIsStoredReportedAndRaised() throws Exception {
        // A message from another user stores the sender's user row, both participants and the
        // message as DELIVERED, and is reported with its seq 5 as lastMsgSeq.
        receive("u2");
        assertEquals("Ann", db.findUser("u2").getName());
        assertTrue(db.hasParticipant("c1", "u2") && db.hasParticipant("c1", "me"));
        Message stored = db.getMessage("c1", "m1", "me", false);
        assertEquals("hello", stored.getText());
        assertEquals(Message.State.DELIVERED, stored.getState());
        JSONObject report = awaitPacket(MessageType.CHAT_MESSAGE_REPORT);
        assertEquals("c1", report.getString("convId"));
        assertEquals(5, report.getInt("lastMsgSeq"));
        assertEquals(MilatroChange.Type.INSERT, changes.get(0).getChangeType());
        assertTrue(changes.get(0).getObject() instanceof Message);
        assertEquals(MilatroChange.Type.INSERT, changes.get(1).getChangeType());
        Conversation conv = (Conversation) changes.get(1).getObject();
        assertEquals("c1", conv.getId());
        // The raised conversation carries the stored row id, so listeners receive the persisted
        // row.
        assertEquals(conv.rowId, db.getConversation("c1", "me").rowId);
        assertEquals("m1", db.getConversation("c1", "me").getLastMsgId());
        // A second message in c1 raises UPDATE for the conversation: indices 2 and 3 belong to
        // this receive, and 3 is the conversation.
        receive("u2");
        assertEquals(MilatroChange.Type.UPDATE, changes.get(3).getChangeType());
        // A conversation fetched before its first message is held too.
        client.getConversationFromServer("c2", callback());
        // Once heard holds the fetch result, changes 4 and 5 belong to the c2 message, and 5 is an
        // UPDATE because c2 was already stored.
        waitUntil(() -> heard.size() == 1);
        receive("u2", "c2");
        assertEquals(MilatroChange.Type.UPDATE, changes.get(5).getChangeType());
    }

    @Test
    public void ownMessageIsStoredAsSentWithoutReport() throws Exception {
        // A message whose sender is the connected user is stored as SENT and sends no report; the
        // 300 ms wait gives a report time to arrive before asserting that none did.
        receive("me");
        assertEquals(Message.State.SENT, db.getMessage("c1", "m1", "me", false).getState());
        assertNull(server.awaitPacket(MessageType.CHAT_MESSAGE_REPORT.code, 300));
    }

    @Test
    public void editedMessageIsStoredAndRaisedWithItsConversation() throws Exception {
        receive("u2");
        // newContent is a JSON string, not an object; the edit raises the message and then its
        // conversation at indices 2 and 3.
        push(MessageType.CHAT_EDIT_MESSAGE_FROM_SERVER, "convId", "c1", "msgId", "m1", "newContent", "{\"content\":\"edited\"}");
        waitUntil(() -> changes.size() == 4);
        assertEquals("edited", db.getMessage("c1", "m1", "me", false).getText());
        assertEquals("edited", ((Message) changes.get(2).getObject()).getText());
        assertTrue(changes.get(3).getObject() instanceof Conversation);
    }

    @Test
    public void pinAndUnpinReachTheStoredConversation() throws Exception {
        receive("u2");
        push(MessageType.CHAT_PIN_MESSAGE_FROM_SERVER, "convId", "c1", "msgId", "m1", "isPin", true);
        settle();
        assertEquals("m1", db.getConversation("c1", "me").pinMsgId);
        push(MessageType.CHAT_PIN_MESSAGE_FROM_SERVER, "convId", "c1", "msgId", "m1", "isPin", false);
        settle();
        // Unpinning stores an empty pin id rather than null.
        assertEquals("", db.getConversation("c1", "me").pinMsgId);
        // The pin pushes raise changes after receive's two; the one at index 3 is an UPDATE.
        assertEquals(MilatroChange.Type.UPDATE, changes.get(3).getChangeType());
    }

    @Test
    public void endedConversationIsStoredAndHeard() throws Exception {
        receive("u2");
        // The listener receives the stored conversation and the user named by endedby, whose
        // display name comes from the user row that receive stored.
        client.setConversationEndedListener((conv, user) -> heard.add(conv.getId() + " " + user.getName()));
        push(MessageType.CHAT_CONVERSATION_ENDED_NOTIFICATION, "convId", "c1", "endedby", "u2");
        settle();
        assertTrue(db.getConversation("c1", "me").isEnded());
        assertEquals(List.of("c1 Ann"), heard);
    }

    @Test
    public void typingPushesReachTheListener() throws Exception {
        client.setUserTypingEventListener(new UserTypingEventListener() {
            @Override
            public void onTyping(Conversation conv, User user) {
                heard.add("typing " + conv.getId() + " " + user.getName());
            }

            @Override
            public void onEndTyping(Conversation conv, User user) {
                heard.add("end " + conv.getId() + " " + user.getName());
            }
        });
        push(MessageType.CHAT_USER_BEGIN_TYPING_NOTIFICATION, "convId", "c1", "userId", "u2", "displayName", "Ann");
        push(MessageType.CHAT_USER_END_TYPING_NOTIFICATION, "convId", "c1", "userId", "u2");
        waitUntil(() -> heard.size() == 2);
        // The end-typing push carries no displayName and no user row exists, so the user's name is
        // null.
        assertEquals(List.of("typing c1 Ann", "end c1 null"), heard);
    }

    @Test
    public void conversationChangedPushRaisesUpdateAndCustomMessageIsHeard() throws Exception {
        client.setConnectionListener(new MilatroConnectionListener() {
            @Override
            public void onCustomMessage(String from, JSONObject message) {
                heard.add(from + " " + message);
            }
        });
        // The revoke push raises an UPDATE for c1 although no message was received first; the
        // custom message goes to the connection listener with its sender and JSON body.
        push(MessageType.CHAT_REVOKE_MESSAGE_FROM_SERVER, "convId", "c1");
        push(MessageType.CUSTOM_MESSAGE_FROM_SERVER, "from", "u2", "message", new JSONObject().put("k", 1));
        waitUntil(() -> changes.size() == 1);
        assertEquals(MilatroChange.Type.UPDATE, changes.get(0).getChangeType());
        assertEquals("c1", ((Conversation) changes.get(0).getObject()).getId());
        assertEquals(List.of("u2 {\"k\":1}"), heard);
    }

    @Test
    public void loadedMessagesAreParsedPerType() throws Exception {
        // heard.get(0) below is the list handed to this callback.
        client.getMessages("c1", 0, 10, 20, "ASC", 0, 0, false, callback());
        JSONObject photo = new JSONObject().put("filePath", "p.jpg").put("thumbnail", "t.jpg").put("ratio", 1.5);
        JSONObject file = new JSONObject().put("filePath", "f.pdf").put("filename", "f.pdf").put("length", 42);
        JSONObject create = new JSONObject().put("participants", new JSONArray().put("u2"));
        // The fifth item has no content or type and is skipped, leaving four messages; state
        // follows the sender (SENT for me, DELIVERED otherwise), and deletedStatus 1 sets deleted.
        reply(awaitPacket(MessageType.CHAT_MESSAGE_LOAD), "r", 0, "listMsgs", new JSONArray()
                .put(item("me", Message.Type.PHOTO, new JSONObject().put("photo", photo)))
                .put(item("u2", Message.Type.LOCATION, new JSONObject().put("location", new JSONObject().put("lat", 1.0).put("lon", 2.0))))
                .put(item("u2", Message.Type.FILE, new JSONObject().put("file", file)).put("deletedStatus", 1))
                .put(item("u2", Message.Type.CREATE_CONVERSATION, create))
                .put(new JSONObject().put("id", "no-content")));
        waitUntil(() -> heard.size() == 1);
        List<?> list = (List<?>) heard.get(0);
        assertEquals(4, list.size());
        Message p = (Message) list.get(0);
        assertEquals(Message.State.SENT, p.getState());
        assertEquals("p.jpg t.jpg 1.5", p.getFileUrl() + " " + p.getThumbnailUrl() + " " + p.getImageRatio());
        Message loc = (Message) list.get(1);
        assertEquals(Message.State.DELIVERED, loc.getState());
        assertEquals(2.0, loc.getLongitude(), 0);
        Message f = (Message) list.get(2);
        assertEquals("f.pdf 42", f.getFileName() + " " + f.getFileLength());
        // For CREATE_CONVERSATION the whole content object becomes the message text.
        assertEquals(create.toString(), ((Message) list.get(3)).getText());
        assertTrue(f.deleted && !p.deleted);
    }

    /**
     * Uses the type name as the message id, so each item gets a distinct id.
     */
    private static JSONObject item(String user, Message.Type type, JSONObject content) throws Exception {
        return new JSONObject().put("convId", "c1").put("id", type.name()).put("user", user).put("type", type.getValue())
                .put("content", content);
    }

    @Test
    public void errorRepliesAndMissingFieldsReachNoStore() throws Exception {
        // An empty list fails getMessages with -100, r 5 fails the conversation load, and the
        // driver's r 4 fails the fetch of gone; each error is recorded as code then message.
        client.getMessages("c1", 0, 10, 20, "ASC", 0, 0, false, callback());
        reply(awaitPacket(MessageType.CHAT_MESSAGE_LOAD), "r", 0, "listMsgs", new JSONArray());
        client.getConversations(0, 0, 20, false, false, null, null, null, callback());
        reply(awaitPacket(MessageType.CHAT_CONVERSATION_LOAD), "r", 5);
        client.getConversationFromServer("gone", callback());
        waitUntil(() -> heard.size() == 3);
        assertEquals(List.of("-100 No message found.", "5 Error", "4 Error"), heard);
        // A pushed message without a sender, type or content stores nothing: no message row, not
        // even the own participant, and no change events.
        push(MessageType.CHAT_MESSAGE_FROM_SERVER, "convId", "c1", "msgId", "m9", "message", new JSONObject());
        settle();
        assertNull(db.getMessage("c1", "m9", "me", false));
        assertFalse(db.hasParticipant("c1", "me"));
        assertTrue(changes.isEmpty());
    }
}
