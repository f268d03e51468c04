/*
 * Runs one chat round trip under Robolectric against a local StubSocketServer whose replies come
 * from answer. The client connects and authenticates, the test polls until it has a user id, and
 * then it sends a text message. The server then pushes a reply as bob, and the test reads that
 * reply back from ChatDatabase. Each step waits for the server to see a specific packet code,
 * which keeps the exchanges in order. The final read happens only after the client's executor and
 * the main looper have drained.
 */
package com.milatro.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.milatro.MilatroClient;
import com.milatro.listener.MilatroConnectionListener;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.Message;
import com.milatro.messaging.MilatroChange;
import com.milatro.stub.StubSocketServer;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.ChatDatabase;
import unnamed.MessageType;
import unnamed.ServerConfig;

/**
 * Connects to the stand-in server as alice, sends bob a message, receives his answer and prints
 * what the SDK reported and stored.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void chat() throws Exception {
        // Port 0 lets the socket pick a free port, which getPort reads back for ServerConfig.
        // Try-with-resources closes the server when the test ends.
        try (StubSocketServer server = new StubSocketServer(0)) {
            server.setDriver(Example::answer);
            // connect reads host and port from this singleton when its task opens the socket, so
            // both must be set before connect is called.
            ServerConfig.getInstance().host = "127.0.0.1";
            ServerConfig.getInstance().port = server.getPort();

            MilatroClient client = new MilatroClient(RuntimeEnvironment.getApplication());
            client.setChangeEventListener(change -> System.out.println("change: " + change.getChangeType() + " " + describe(change)));
            client.setConnectionListener(new MilatroConnectionListener() {
                @Override
                public void onConnectionConnected(MilatroClient connected) {
                    System.out.println("connected as " + connected.getUserId());
                }
            });
            client.connect("alice-token");
            // connect returns at once and works on the executor, so this loop polls every 10 ms,
            // for up to 5000 ms, until getUserId is no longer null.
            long deadline = System.currentTimeMillis() + 5000;
            while (client.getUserId() == null) {
                if (System.currentTimeMillis() > deadline) {
                    System.out.println("not connected after 5 s: the server sent no user id");
                    return;
                }
                Thread.sleep(10);
            }

            Message message = new Message();
            message.setConversationId("conv-1");
            message.setText("Hello Bob");
            client.sendMessage(message, new StatusListener() {
                @Override
                public void onSuccess() {
                    System.out.println("server accepted the message");
                }
            });
            // The test waits for the outgoing CHAT_MESSAGE before pushing bob's message, so the
            // send and the incoming message do not overlap.
            server.awaitPacket(MessageType.CHAT_MESSAGE.code, 5000);

            server.send(new JSONObject().put("service", MessageType.CHAT_MESSAGE_FROM_SERVER.code)
                    .put("from", "bob").put("displayName", "Bob").put("avatarUrl", "").put("role", "member")
                    .put("convId", "conv-1").put("convName", "Bob").put("msgId", "m2").put("seq", 2).put("createdTime", 1700000001000L)
                    .put("type", Message.Type.TEXT.getValue()).put("message", new JSONObject().put("content", "Hi Alice")));
            // The test waits for the client's CHAT_MESSAGE_REPORT so that the client has reacted
            // to m2 before the database is read.
            server.awaitPacket(MessageType.CHAT_MESSAGE_REPORT.code, 5000);
            // The executor has a single thread, so waiting on an empty task returns only after
            // every task queued before it has finished.
            client.executor.submit(() -> { }).get();
            // Runs whatever has been posted to the main looper, so that work has run before the
            // stored message is read.
            shadowOf(Looper.getMainLooper()).idle();

            Message stored = ChatDatabase.getInstance(client.context).getMessage("conv-1", "m2", "alice", false);
            System.out.println("stored: " + stored.senderName + ": " + stored.getText() + " (" + stored.getState() + ")");
        }
    }

    /** The stand-in server's answers: accept the token, confirm a sent message, return the conversation. */
    private static List<JSONObject> answer(JSONObject packet) throws Exception {
        int service = packet.getInt("service");
        // Every reply echoes the service code and requestId, with requestId 0 when the packet has
        // none, and sets r to 0.
        JSONObject reply = new JSONObject().put("service", service).put("requestId", packet.optInt("requestId")).put("r", 0);
        if (service == MessageType.AUTHEN.code) {
            reply.put("userId", "alice");
        } else if (service == MessageType.CHAT_MESSAGE.code) {
            // The chat reply echoes convId and localDbId from the request and gives the message
            // server id m1 and seq 1.
            reply.put("convId", packet.getString("convId")).put("localDbId", packet.getString("localDbId"))
                    .put("msgId", "m1").put("seq", 1).put("created", 1700000000000L);
        } else if (service == MessageType.GET_CONVERSATION.code) {
            reply.put("conversation", new JSONObject().put("convId", packet.getString("convId")));
        } else {
            // Any other service gets null instead of a reply list.
            return null;
        }
        return Collections.singletonList(reply);
    }

    private static String describe(MilatroChange change) {
        // Any change whose object is not a Message is printed as conversation.
        if (change.getObject() instanceof Message) {
            Message message = (Message) change.getObject();
            return "message " + message.getText() + " " + message.getState();
        }
        return "conversation";
    }
}
