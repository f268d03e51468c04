/*
 * Exercises the client's request and reply paths end to end against stub servers. Each test calls
 * a client method, waits for the packet it sends and checks that packet's fields. It then replies
 * as the server would and checks what the listeners heard, what the local database holds and the
 * sequence of database change types. status() turns StatusListener callbacks into strings in
 * heard, and awaitHeard compares those strings in order. REST paths are tested by queuing canned
 * HTTP responses and inspecting the requests the stub recorded.
 */
package com.milatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.ChatProfile;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.Message;
import com.milatro.messaging.User;
import com.milatro.stub.StubHttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import unnamed.ChatDatabase;
import unnamed.MessageType;
import unnamed.PushTokenStore;

public class ChatRequestTest extends ClientTestBase {
    /**
     * Written by the StatusListener's onProgress, possibly on another thread, and read by the test
     * thread, hence volatile.
     */
    private volatile float progress;

    /**
     * Records outcomes in heard: success as "ok", and an error as its code followed by its
     * message. Code 9 with "Failed to send a message" becomes "9 Failed to send a message".
     */
    private StatusListener status() {
        return new StatusListener() {
            @Override
            public void onSuccess() {
                heard.add("ok");
            }

            @Override
            public void onError(MilatroError error) {
                heard.add(error.getCode() + " " + error.getMessage());
            }

            @Override
            public void onProgress(float percent) {
                progress = percent;
            }
        };
    }

    /**
     * Waits until at least as many entries as expected have arrived, then compares the whole list
     * in order, so an extra or reordered entry fails.
     */
    private void awaitHeard(Object... expected) throws Exception {
        waitUntil(() -> heard.size() >= expected.length);
        assertEquals(Arrays.asList(expected), heard);
    }

    private ChatDatabase db() {
        return ChatDatabase.getInstance(client.context);
    }

    /**
     * Joins the recorded database change types with spaces, for example "INSERT INSERT UPDATE
     * DELETE", so whole sequences can be compared.
     */
    private String changeTypes() {
        StringBuilder types = new StringBuilder();
        changes.forEach(change -> types.append(change.getChangeType()).append(' '));
        return types.toString().trim();
    }

    private static Message message(Message.Type type, String text) {
        Message message = new Message();
        message.conversationId = "c1";
        message.setType(type);
        message.setText(text);
        return message;
    }

    /** Waits, idling the main looper, until the client has sent a packet of this type. */
    private JSONObject sent(MessageType type) throws Exception {
        waitUntil(() -> server.packets().stream().anyMatch(p -> p.optInt("service") == type.code));
        return awaitPacket(type);
    }

    @Test
    public void sentTextIsConfirmedOrDeleted() throws Exception {
        connect("u1");
        Message confirmed = message(Message.Type.TEXT, "hi");
        Message refused = message(Message.Type.TEXT, "no");
        client.sendMessage(confirmed, status());
        client.sendMessage(refused, status());
        // Before any reply, the message is already stored in SENDING state.
        assertEquals(Message.State.SENDING, db().getMessage("c1", confirmed.localId, "u1", true).getState());
        JSONObject first = awaitPacket(MessageType.CHAT_MESSAGE);
        JSONObject second = awaitPacket(MessageType.CHAT_MESSAGE);
        assertEquals(confirmed.localId, first.getString("localDbId"));
        assertEquals("hi", first.getJSONObject("message").getString("text"));
        // Accepting the first message fills in server id m1 and sequence 5 and marks it SENT.
        // Refusing the second with r 9 deletes its row, so the changes are two inserts, one update
        // and one delete.
        reply(first, "r", 0, "convId", "c1", "localDbId", confirmed.localId, "msgId", "m1", "seq", 5, "created", 1700);
        reply(second, "r", 9, "convId", "c1", "localDbId", refused.localId);
        awaitHeard("ok", "9 Failed to send a message");
        settle();
        Message stored = db().getMessage("c1", confirmed.localId, "u1", true);
        assertEquals(Message.State.SENT, stored.getState());
        assertEquals("m1", stored.id);
        assertEquals(5, stored.sequence);
        assertNull(db().getMessage("c1", refused.localId, "u1", true));
        assertEquals("INSERT INSERT UPDATE DELETE", changeTypes());
    }

    @Test
    public void fileIsUploadedBeforeSendingAndAFailedUploadDeletesIt() throws Exception {
        connect("u1");
        File file = File.createTempFile("doc", ".txt");
        Files.writeString(file.toPath(), "hello");
        // Only one upload response is queued, so the first file succeeds and the second upload
        // gets the stub's 404 and fails.
        http.enqueue("/v1/file/upload", 200, "{\"r\":0,\"filename\":\"http://files/doc\"}");
        Message uploaded = message(Message.Type.FILE, "");
        uploaded.setFilePath(file.getPath());
        client.sendMessage(uploaded, status());
        // sent waits on the server because the chat packet leaves only after the upload finishes,
        // and it carries the uploaded URL instead of the local path.
        JSONObject packet = sent(MessageType.CHAT_MESSAGE);
        assertEquals("http://files/doc", packet.getJSONObject("message").getJSONObject("file").getString("filePath"));
        assertEquals("http://files/doc", db().getMessage("c1", uploaded.localId, "u1", true).getFileUrl());
        assertEquals(100f, progress, 0f);
        StubHttpServer.Request upload = http.awaitRequest("/v1/file/upload", 0);
        assertEquals("token-1", upload.header("X-MILATRO-AUTH"));
        assertTrue(upload.text().contains("hello"));

        Message failed = message(Message.Type.FILE, "");
        failed.setFilePath(file.getPath());
        client.sendMessage(failed, status());
        awaitHeard("100 Failed to upload file");
        // The failed upload removes the row it inserted, and its listener hears code 100.
        assertNull(db().getMessage("c1", failed.localId, "u1", true));
        assertEquals("INSERT INSERT DELETE", changeTypes());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void loadsAndCountReachTheirCallbacks() throws Exception {
        connect("u1");
        // All four requests are in flight at once. Each reply is matched to its own callback, and
        // heard records them in the order the replies are sent.
        client.getConversations(0, 99, 20, false, true, null, null, null, callback());
        client.getMessages("c1", 0, 10, 20, "DESC", 0, 0, false, callback());
        client.getMessagesByIds("c1", new String[]{"m1"}, callback());
        client.getUnreadConversationCount(callback());
        JSONObject convs = awaitPacket(MessageType.CHAT_CONVERSATION_LOAD);
        assertEquals(20, convs.getInt("limit"));
        assertTrue(convs.getBoolean("unread"));
        reply(convs, "r", 0, "listConvs", new JSONArray().put(new JSONObject().put("convId", "c1")));
        JSONObject msgs = awaitPacket(MessageType.CHAT_MESSAGE_LOAD);
        assertEquals("c1", msgs.getString("convId"));
        JSONObject item = new JSONObject().put("id", "m1").put("user", "u2").put("type", 1)
                .put("content", new JSONObject().put("content", "hello"));
        reply(msgs, "r", 0, "listMsgs", new JSONArray().put(item));
        JSONObject byIds = awaitPacket(MessageType.GET_MESSAGES_INFO);
        assertEquals("[\"m1\"]", byIds.getJSONArray("messageIds").toString());
        // r 3 with message "gone" reaches the third callback as "3 gone". The count reply arrives
        // as the integer 4.
        reply(byIds, "r", 3, "message", "gone");
        reply(awaitPacket(MessageType.CHAT_UNREAD_CONVERSATION_COUNT), "r", 0, "count", 4);
        waitUntil(() -> heard.size() == 4);
        assertEquals("c1", ((List<Conversation>) heard.get(0)).get(0).id);
        assertEquals("hello", ((List<Message>) heard.get(1)).get(0).getText());
        assertEquals("3 gone", heard.get(2));
        assertEquals(4, heard.get(3));
        // The pin push works on the c1 row that the load reply stored, setting its pinMsgId.
        push(MessageType.CHAT_PIN_MESSAGE_FROM_SERVER, "convId", "c1", "msgId", "m1", "isPin", true);
        settle();
        assertEquals("m1", db().getConversation("c1", "u1").pinMsgId);
    }

    @Test
    public void deletesRemoveRowsAndRecomputeThePreview() throws Exception {
        connect("u1");
        // Setup rows are written directly through db(): conversations c1 and c2 with preview
        // "second", and in c1 message m1 at 100 and m2 at 200. These writes are not among the
        // recorded changes.
        for (String convId : new String[]{"c1", "c2"}) {
            Conversation conv = new Conversation();
            conv.id = convId;
            conv.clientId = "u1";
            conv.lastMsgText = "second";
            db().insertConversation(conv);
        }
        for (int i = 1; i <= 2; i++) {
            Message message = message(Message.Type.TEXT, i == 1 ? "first" : "second");
            message.id = "m" + i;
            message.clientId = "u1";
            message.setCreatedAt(100 * i);
            db().insertMessage(message);
        }
        client.deleteMessages("c1", new String[]{"m2"}, status());
        JSONObject delete = awaitPacket(MessageType.DELETE_MESSAGES);
        assertEquals("c1", delete.getString("convId"));
        // The reply echoes the ids being deleted. Removing m2 recomputes c1's preview from the
        // remaining message, m1 "first".
        reply(delete, "r", 0, "convId", "c1", "messageIds", delete.getJSONArray("messageIds"));
        client.deleteConversation("c2", status());
        reply(awaitPacket(MessageType.CHAT_DELETE_CONVERSATION), "r", 0, "convId", "c2");
        awaitHeard("ok", "ok");
        settle();
        assertNull(db().getMessage("c1", "m2", "u1", false));
        assertEquals("first", db().getConversation("c1", "u1").lastMsgText);
        assertNull(db().getConversation("c2", "u1"));
        assertEquals("DELETE UPDATE DELETE", changeTypes());
        client.deleteMessages("c1", new String[]{"m1"}, status());
        // A refusal with no message uses the default text "Error".
        reply(awaitPacket(MessageType.DELETE_MESSAGES), "r", 3);
        awaitHeard("ok", "ok", "3 Error");
    }

    @Test
    public void setRoleRefetchesTheConversation() throws Exception {
        connect("u1");
        // After r 0 the client refetches c1 with GET_CONVERSATION, and the stored result shows up
        // as a single change carrying that conversation.
        client.setRole("c1", "u2", User.Role.ADMIN, status());
        JSONObject role = awaitPacket(MessageType.CHAT_SET_ROLE);
        assertEquals("u2", role.getString("userId"));
        assertEquals("admin", role.getString("role"));
        reply(role, "r", 0, "convId", "c1");
        reply(awaitPacket(MessageType.GET_CONVERSATION), "r", 0, "conversation", new JSONObject().put("convId", "c1"));
        awaitHeard("ok");
        waitUntil(() -> changes.size() == 1);
        assertEquals("c1", ((Conversation) changes.get(0).getObject()).id);
    }

    @Test
    public void plainStatusRepliesReachTheirListeners() throws Exception {
        connect("u1");
        User user = new User("u1");
        user.setName("Ann");
        client.joinOaConversation("c1", status());
        client.endTyping("c1", status());
        client.endChat("c1", status());
        client.rateChat("c1", 5, "good", status());
        client.updateUserInfo(user, status());
        client.unregisterPushToken("tok", 7, status());
        // Each of these five requests is checked for its key field, display_name for the profile
        // update and convId for the rest, and is then accepted with r 0.
        for (MessageType type : new MessageType[]{MessageType.CHAT_JOIN_OA_CONVERSATION, MessageType.CHAT_USER_END_TYPING,
                MessageType.END_CHAT, MessageType.RATE_CHAT, MessageType.CHAT_USER_UPDATE_INFO}) {
            JSONObject request = awaitPacket(type);
            assertEquals(type + " " + request, type == MessageType.CHAT_USER_UPDATE_INFO ? "Ann" : "c1",
                    request.getString(type == MessageType.CHAT_USER_UPDATE_INFO ? "display_name" : "convId"));
            reply(request, "r", 0);
        }
        JSONObject unregister = awaitPacket(MessageType.PUSH_DEVICE_TOKEN_UNREGISTER);
        assertEquals("tok", unregister.getString("deviceToken"));
        assertEquals(7, unregister.getInt("projectId"));
        // Refusing the unregister with r 6 and a message adds a sixth entry, "6 unknown token",
        // next to five "ok".
        reply(unregister, "r", 6, "message", "unknown token");
        waitUntil(() -> heard.size() == 6);
        assertEquals(5, Collections.frequency(heard, "ok"));
        assertTrue(heard.contains("6 unknown token"));
    }

    @Test
    public void pushRegisterRewritesTheStoredRecord() throws Exception {
        connect("u1");
        client.registerPushToken("tok", status());
        // The record key is push_register_ followed by the app's package name. The record is
        // written as registering before any reply and rewritten as registered after r 0.
        String key = "push_register_" + client.context.getPackageName();
        assertEquals("registering", new JSONObject(PushTokenStore.load(key)).getString("status"));
        JSONObject register = awaitPacket(MessageType.PUSH_DEVICE_TOKEN_REGISTER);
        assertEquals("tok", register.getString("deviceToken"));
        reply(register, "r", 0);
        awaitHeard("ok");
        settle();
        assertEquals("{\"token\":\"tok\",\"status\":\"registered\"}", PushTokenStore.load(key));
    }

    @Test
    public void chatProfileAndAccessTokenComeFromRest() throws Exception {
        // No socket connection is needed, because the profile and the token come over REST from
        // the queued HTTP responses.
        http.enqueue("/v1/chatprofile", 200, "{\"r\":0,\"chatProfile\":{\"project_id\":7,\"auto_create_ticket\":1},"
                + "\"queues\":[{\"id\":\"q1\",\"name\":\"Sales\"}]}");
        http.enqueue("/v1/access_token", 200, "{\"r\":0,\"access_token\":\"t1\"}");
        client.getChatProfile("k 1", callback());
        waitUntil(() -> heard.size() == 1);
        ChatProfile profile = (ChatProfile) heard.get(0);
        assertEquals(7, profile.projectId);
        assertEquals("Sales", profile.queues.get(0).name);
        // The key "k 1" goes out form-encoded in the query as k+1. The access token request is a
        // POST with a JSON body.
        assertEquals("/v1/chatprofile?key=k+1", http.awaitRequest("/v1/chatprofile", 0).path());
        client.getAccessToken("k 1", "u1", callback());
        waitUntil(() -> heard.size() == 2);
        assertEquals("t1", heard.get(1));
        StubHttpServer.Request token = http.awaitRequest("/v1/access_token", 0);
        assertEquals("POST", token.method());
        assertEquals("u1", new JSONObject(token.text()).getString("userId"));
    }

    @Test
    public void registeredUserIsSavedOnceTheServerConfirms() throws Exception {
        connect("u1");
        http.enqueue("/v1/user/register", 200, "{\"r\":0}");
        User user = new User("u1");
        user.setName("Ann");
        client.registerUser(user, status());
        awaitHeard("ok");
        assertEquals("Ann", new JSONObject(http.awaitRequest("/v1/user/register", 0).text()).getString("display_name"));
        // The user is written to the local database only after the server accepts the
        // registration.
        assertEquals("Ann", db().findUser("u1").getName());
    }

    @Test
    public void restRefusalAndTransportFailureReachListenersAsErrors() throws Exception {
        // A REST refusal takes its code from r and its text from msg, giving "4 bad key". A
        // transport failure reaches the listener with code -1, and nothing is saved.
        http.enqueue("/v1/access_token", 200, "{\"r\":4,\"msg\":\"bad key\"}");
        client.getAccessToken("k", "u1", callback());
        waitUntil(() -> heard.size() == 1);
        // Nothing queued: the server answers 404.
        client.registerUser(new User("u1"), status());
        waitUntil(() -> heard.size() == 2);
        assertEquals("4 bad key", heard.get(0));
        assertTrue(heard.get(1).toString().startsWith("-1 "));
        assertNull(db().findUser("u1"));
    }
}
