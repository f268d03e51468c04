/*
 * Shared Robolectric fixture for client tests. Before each test it opens a socket server on a free
 * port and an HTTP server, writes their addresses into the ServerConfig singleton, and builds a
 * fresh MilatroClient that appends every change event to changes. Helpers let a test read the next
 * packet the client sent, push or answer packets, and take the client through authentication.
 * settle and waitUntil line up the test thread with the client's executor, the socket round trip
 * and the main looper, so assertions run after the client has acted. heard is the shared record of
 * what listeners and callbacks reported.
 */
package com.milatro;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.milatro.exception.MilatroError;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.listeners.CallbackListener;
import com.milatro.stub.StubHttpServer;
import com.milatro.stub.StubSocketServer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.MessageType;
import unnamed.ServerConfig;

/**
 * Starts the stand-in servers, points ServerConfig at them and gives each test a fresh client whose
 * change events are collected.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ClientTestBase {
    protected StubSocketServer server;
    protected StubHttpServer http;
    protected MilatroClient client;
    /**
     * Copy-on-write lists let other threads append while the test thread reads or compares them,
     * with no locking.
     */
    protected final List<MilatroChange> changes = new CopyOnWriteArrayList<>();
    /** What the listeners of a test heard, in order. */
    protected final List<Object> heard = new CopyOnWriteArrayList<>();

    @Before
    public void startServers() throws Exception {
        // Port 0 lets the server take any free port, and getPort reads back the real one, so the
        // test needs no fixed port.
        server = new StubSocketServer(0);
        http = new StubHttpServer();
        // ServerConfig is shared through getInstance, so each test overwrites the host, port and
        // base URL the previous test left.
        ServerConfig config = ServerConfig.getInstance();
        config.host = "127.0.0.1";
        config.port = server.getPort();
        config.baseUrl = http.getBaseUrl();
        client = new MilatroClient(RuntimeEnvironment.getApplication());
        client.setChangeEventListener(changes::add);
    }

    @After
    public void stopServers() throws Exception {
        // The executor is stopped first, and tasks still queued are dropped rather than run; only
        // then are both servers closed.
        client.executor.shutdownNow();
        server.close();
        http.close();
    }

    /** Records a result, or an error as "code message". */
    protected <T> CallbackListener<T> callback() {
        // Errors are flattened to text, so code 401 with message "Invalid token" becomes "401
        // Invalid token" and tests compare plain strings.
        return new CallbackListener<T>() {
            @Override
            public void onSuccess(T result) {
                heard.add(result);
            }

            @Override
            public void onError(MilatroError error) {
                heard.add(error.getCode() + " " + error.getMessage());
            }
        };
    }

    /** Connects and has the server accept the token for userId. */
    protected void connect(String userId) throws Exception {
        // The reply echoes the AUTHEN request with r 0 and the user id, then the wait idles the
        // main looper until the client reports that id.
        client.connect("token-1");
        reply(awaitPacket(MessageType.AUTHEN), "r", 0, "userId", userId);
        waitUntil(() -> userId.equals(client.getUserId()));
    }

    /** The next packet of this type the client sent; fails after 5 s. */
    protected JSONObject awaitPacket(MessageType type) {
        // Blocks for up to 5000 ms; a missing packet fails at once with its type named, instead of
        // a null pointer later.
        JSONObject packet = server.awaitPacket(type.code, 5000);
        assertNotNull("no " + type + " sent", packet);
        return packet;
    }

    /** Sends the client a packet of this type with the given key, value pairs. */
    protected void push(MessageType type, Object... pairs) throws Exception {
        server.send(packet(type.code, pairs));
    }

    /** Answers a request the client sent: same service and requestId, plus the given pairs. */
    protected void reply(JSONObject request, Object... pairs) throws Exception {
        // optInt gives 0 when the request had no requestId, so such a reply carries requestId 0.
        server.send(packet(request.getInt("service"), pairs).put("requestId", request.optInt("requestId")));
    }

    protected static JSONObject packet(int code, Object... pairs) throws Exception {
        // pairs alternate key and value, so packet(5, "r", 0) gives {"service":5,"r":0}. An odd
        // count fails on the last key, and a key that is not a String throws ClassCastException.
        JSONObject packet = new JSONObject().put("service", code);
        for (int i = 0; i < pairs.length; i += 2) {
            packet.put((String) pairs[i], pairs[i + 1]);
        }
        return packet;
    }

    /**
     * Waits until the client has handled every packet sent to it, its executor is idle and the
     * server has what the executor sent.
     */
    protected void settle() throws Exception {
        // The first ping round trip lets earlier pushed packets be handled. The empty task then
        // waits for work they queued on the executor. The second ping gives anything that work
        // sent time to reach the server. Last, the main looper runs the callbacks posted to it.
        ping();
        client.executor.submit(() -> { }).get(5, TimeUnit.SECONDS);
        ping();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void ping() throws Exception {
        // Pushes a PING and waits for the client's PING answer.
        push(MessageType.PING);
        awaitPacket(MessageType.PING);
    }

    /** Idles the main looper until the condition holds; fails after 5 s. */
    protected void waitUntil(BooleanSupplier condition) throws Exception {
        // Polls every 10 ms and runs main-looper tasks between checks, because posted callbacks
        // only run when the test idles the looper. The final assert checks once more, so a
        // condition met right at the deadline still passes.
        long deadline = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("condition not met in time", condition.getAsBoolean());
    }
}
