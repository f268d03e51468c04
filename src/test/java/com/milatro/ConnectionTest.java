package com.milatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.milatro.exception.MilatroError;
import com.milatro.listener.MilatroConnectionListener;


import org.json.JSONObject;
import org.junit.Test;

import unnamed.MessageType;

public class ConnectionTest extends ClientTestBase {

    private void listen() {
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
        reply(authen, "r", 0, "userId", "u1");
        waitUntil(() -> heard.size() == 1);
        assertEquals("u1", client.getUserId());
        assertEquals("u1", heard.get(0));
    }

    @Test
    public void refusedTokenReachesTheListenerAsError() throws Exception {
        listen();
        client.connect("bad");
        reply(awaitPacket(MessageType.AUTHEN), "r", 401, "message", "Invalid token");
        waitUntil(() -> heard.size() == 1);
        assertEquals("401 Invalid token", heard.get(0));
        assertNull(client.getUserId());
    }

    @Test
    public void unknownCodeIsSkippedAndPingAnswered() throws Exception {
        connect("u1");
        server.send(new JSONObject().put("service", 9999));
        push(MessageType.PING);
        awaitPacket(MessageType.PING);
    }
}
