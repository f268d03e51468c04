/*
 * Checks the client's login handshake and the basics of its link against the local socket server.
 * It covers the token sent in AUTHEN, the user id taken from a successful reply, and a refused
 * reply reported as an error with no user id set. It also checks that a PING is answered and that
 * MessageSender writes on a thread other than the caller's. listen routes both connection outcomes
 * into heard as strings.
 */
package com.milatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import com.milatro.exception.MilatroError;
import com.milatro.listener.MilatroConnectionListener;

import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;

import unnamed.ChatRequest;
import unnamed.MessageSender;
import unnamed.MessageType;

public class ConnectionTest extends ClientTestBase {

    private void listen() {
        // Both callbacks add to heard, so a single entry means exactly one outcome was reported.
        client.setConnectionListener(new MilatroConnectionListener() {
            @Override
            public void onConnectionConnected(MilatroClient connected) {
                heard.add(connected.getUserId());
            }

            @Override
            public void onConnectionError(MilatroClient failed, MilatroError error) {
                heard.add(error.getCode() + " " + error.getMessage());
            }
        });
    }

    @Test
    public void connectSendsTheTokenAndSetsTheUserId() throws Exception {
        listen();
        client.connect("token-1");
        JSONObject authen = awaitPacket(MessageType.AUTHEN);
        assertEquals("token-1", authen.getString("token"));
        // r 0 marks the reply as success, and userId carries the id the client takes on.
        reply(authen, "r", 0, "userId", "u1");
        waitUntil(() -> heard.size() == 1);
        assertEquals("u1", client.getUserId());
        assertEquals("u1", heard.get(0));
    }

    @Test
    public void refusedTokenReachesTheListenerAsError() throws Exception {
        listen();
        client.connect("bad");
        // A non-zero r with a message is reported as code and message together: "401 Invalid
        // token".
        reply(awaitPacket(MessageType.AUTHEN), "r", 401, "message", "Invalid token");
        waitUntil(() -> heard.size() == 1);
        assertEquals("401 Invalid token", heard.get(0));
        assertNull(client.getUserId());
    }

    @Test
    public void pingIsAnswered() throws Exception {
        connect("u1");
        push(MessageType.PING);
        awaitPacket(MessageType.PING);
    }

    @Test
    public void packetsAreWrittenOffTheCallersThread() throws Exception {
        List<Thread> writers = new CopyOnWriteArrayList<>();
        // The stream records the thread of each byte written, so no socket is needed. waitUntil
        // covers writes that happen after send returns.
        new MessageSender(new OutputStream() {
            @Override
            public void write(int b) {
                writers.add(Thread.currentThread());
            }
        }).send(new ChatRequest(MessageType.PING));
        waitUntil(() -> !writers.isEmpty());
        // The first writing thread must differ from the test thread, which shows that send hands
        // the write to another thread.
        assertNotSame(Thread.currentThread(), writers.get(0));
    }
}
