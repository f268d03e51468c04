/*
 * Exercises MilatroCall against the local server: incoming calls, the existence check, answer,
 * hangup, reject, camera switching, state and stop pushed by the server, and how signaling is held
 * or applied. start pushes CALL_START_FROM_SERVER, settles, takes the call from client.calls and
 * records each signaling state name in events. recorder adds ok or the error code of status
 * callbacks to the same list, so each test asserts one ordered trace. Held signaling is read from
 * client.signalings under callId followed by deviceId, and sent lists the service/code pairs the
 * server received for a call.
 */
package com.milatro.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.milatro.ClientTestBase;
import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.MilatroConnectionListener;
import com.milatro.listener.StatusListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.webrtc.CameraVideoCapturer;

import unnamed.MessageType;

public class MilatroCallTest extends ClientTestBase {
    /**
     * AUDIO has one audio media section; VIDEO adds a video m-line and names video in its BUNDLE
     * line.
     */
    private static final String AUDIO = "v=0\r\na=group:BUNDLE 0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\n";
    private static final String VIDEO = "v=0\r\na=group:BUNDLE 0 1 video\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\n"
            + "m=video 9 UDP/TLS/RTP/SAVPF 96\r\n";
    private final List<String> events = new CopyOnWriteArrayList<>();
    private MilatroCall incoming;

    @Before
    public void connectClient() throws Exception {
        // A long delay keeps the existence check from firing in tests that do not want it. The
        // field is static and outlives a test, so it is set again before every test.
        MilatroCall.checkExistDelay = 60000;
        client.setConnectionListener(new MilatroConnectionListener() {
            public void onConnectionConnected(MilatroClient c) { }
            public void onConnectionError(MilatroClient c, MilatroError error) { }
            public void onIncomingCall(MilatroCall call) { incoming = call; }
            public void onIncomingCall2(MilatroCall2 call) { }
            public void onCustomMessage(String from, JSONObject message) { }
        });
        connect("u1");
    }

    /**
     * The extra pairs go in first and callId, fromNumber and toNumber are put after them, so extra
     * cannot override those three.
     */
    private MilatroCall start(String callId, Object... extra) throws Exception {
        JSONObject packet = packet(MessageType.CALL_START_FROM_SERVER.code, extra)
                .put("callId", callId).put("fromNumber", "+100").put("toNumber", "u1");
        server.send(packet);
        settle();
        MilatroCall call = client.calls.get(callId);
        call.setCallListener(new MilatroCall.MilatroCallListener() {
            public void onSignalingStateChange(MilatroCall c, MilatroCall.SignalingState state, String reason,
                    int sipCode, String sipReason) { events.add(state.name()); }
        });
        return call;
    }

    private StatusListener recorder(String name) {
        return new StatusListener() {
            public void onSuccess() { events.add(name + ":ok"); }
            public void onError(MilatroError error) { events.add(name + ":" + error.getCode()); }
        };
    }

    private void signal(String callId, String device, String type, String sdp) throws Exception {
        JSONObject data = sdp != null ? new JSONObject().put("type", "offer").put("sdp", sdp)
                : new JSONObject().put("sdpMid", "0").put("sdpMLineIndex", 0).put("candidate", "candidate:2 1 udp 1 10.0.0.2 9 typ host");
        push(MessageType.CALL_SDP_CANDIDATE_FROM_SERVER, "callId", callId, "deviceId", device, "type", type,
                "data", data.toString());
        settle();
    }

    private int kept(String key) {
        // Returns 0 when nothing is held for the key, so a missing list and an empty list read the
        // same.
        List<?> list = client.signalings.get(key);
        return list == null ? 0 : list.size();
    }

    /** The call's packets the server got: service and code. */
    private String sent(String callId) {
        // Each packet with this callId is shown as service/code and joined by spaces. A packet
        // with no code shows 0, which is how CALL_STOP appears as service/0.
        return server.packets().stream().filter(p -> callId.equals(p.optString("callId")))
                .map(p -> p.optInt("service") + "/" + p.optInt("code")).collect(Collectors.joining(" "));
    }

    @Test
    public void incomingCallIsHungUpWhenTheServerNoLongerHasIt() throws Exception {
        // 50 ms makes the existence check run right after the call starts.
        MilatroCall.checkExistDelay = 50;
        MilatroCall call = start("c1");
        assertSame(call, incoming);
        JSONObject check = awaitPacket(MessageType.CHECK_EXIST_CALL);
        assertEquals("c1", check.getString("callId"));
        // The server answers that the call no longer exists; the client must then send CALL_STOP
        // and drop c1 from its calls.
        reply(check, "r", 0, "exist", false);
        assertEquals("c1", awaitPacket(MessageType.CALL_STOP).getString("callId"));
        settle();
        assertFalse(client.calls.containsKey("c1"));
    }

    @Test
    public void answerSendsStateThenAppliesTheKeptSignaling() throws Exception {
        MilatroCall call = start("c2");
        signal("c2", "d1", "sdp", AUDIO);
        signal("c2", "d1", "candidate", null);
        // Before answering, the sdp and the candidate from d1 are both held under c2d1, and no
        // peer connection exists yet.
        assertEquals(2, kept("c2d1"));
        assertNull(call.peerConnection);
        // The order asserted is CALL_STATE 200, then an answer sdp, then the held candidate. The
        // listener reports only after the state request is answered, and by then the held list is
        // empty.
        call.answer(recorder("answer"));
        JSONObject state = awaitPacket(MessageType.CALL_STATE);
        assertEquals(200, state.getInt("code"));
        JSONObject sdp = awaitPacket(MessageType.CALL_SDP_CANDIDATE);
        assertEquals("sdp", sdp.getString("type"));
        assertEquals("answer", sdp.getJSONObject("data").getString("type"));
        assertEquals("candidate", awaitPacket(MessageType.CALL_SDP_CANDIDATE).getString("type"));
        reply(state, "r", 0);
        settle();
        assertTrue(call.remoteDescriptionSet && call.localDescriptionSet);
        assertEquals(0, kept("c2d1"));
        assertEquals(List.of("answer:ok"), events);
    }

    @Test
    public void hangupStopsTheCallAndRelaysTheReply() throws Exception {
        MilatroCall call = start("c3");
        call.hangup(recorder("hangup"));
        reply(awaitPacket(MessageType.CALL_STOP), "r", 0);
        settle();
        assertTrue(call.isEnded);
        assertEquals(List.of("ENDED", "hangup:ok"), events);
    }

    @Test
    public void hangupSignalsByStatusAndOnlyOnce() throws Exception {
        // Expected packets per status: at 180 hangup sends CALL_STATE with 486, at 200 it sends
        // CALL_STOP with no code, and at 486 it sends nothing. The second hangup on each call must
        // add nothing.
        String stop = MessageType.CALL_STOP.code + "/0";
        String busy = MessageType.CALL_STATE.code + "/486";
        int[] status = {180, 200, 486};
        String[] expected = {busy, stop, ""};
        for (int i = 0; i < status.length; i++) {
            // Built directly rather than pushed by the server, with its status set by hand before
            // hangup.
            MilatroCall call = new MilatroCall(client, "o" + i, "u1", "+100", false);
            call.statusCode = status[i];
            call.hangup(null);
            call.hangup(null);
            settle();
            assertEquals(expected[i], sent("o" + i));
        }
    }

    @Test
    public void rejectTellsEndedOnlyOnceTheServerConfirms() throws Exception {
        // After the reject packet, c4 is already gone from client.calls, yet nothing has been
        // reported until the server replies.
        MilatroCall call = start("c4");
        call.reject(recorder("reject"));
        JSONObject state = awaitPacket(MessageType.CALL_STATE);
        assertEquals(486, state.getInt("code"));
        settle();
        assertFalse(client.calls.containsKey("c4"));
        assertTrue(events.isEmpty());
        reply(state, "r", 0);
        // The settle inside start lets the reply for c4 be handled before c5 is rejected. c5's
        // reply r 1 then reaches its listener as error code 1, so the trace across both calls ends
        // with reject:1.
        start("c5").reject(recorder("reject"));
        reply(awaitPacket(MessageType.CALL_STATE), "r", 1);
        settle();
        assertEquals(List.of("reject:ok", "ENDED", "reject:1"), events);
    }

    @Test
    public void switchCameraFlipsTheFlagOnlyOnSuccess() throws Exception {
        // video true makes a video call; answering it opens the camera held in
        // CameraHolder.capturer.
        MilatroCall call = start("c6", "video", true);
        call.answer(null);
        awaitPacket(MessageType.CALL_STATE);
        settle();
        assertNotNull(CameraHolder.capturer);
        call.switchCamera(recorder("switch"));
        settle();
        assertFalse(call.useSecondaryCamera);
        // An unknown primary camera id makes the switch fail with code -1, and the flag stays as
        // it was.
        call.primaryCameraId = "none";
        call.switchCamera(recorder("switch"));
        settle();
        assertFalse(call.useSecondaryCamera);
        assertEquals(List.of("switch:ok", "switch:-1"), events);
        // Each of two video calls releases its own camera.
        MilatroCall other = start("c10", "video", true);
        other.answer(null);
        settle();
        CameraVideoCapturer camera = CameraHolder.capturer;
        call.hangup(null);
        settle();
        // Hanging up the first video call leaves the capturer that the second call still uses;
        // only the last hangup clears it.
        assertSame(camera, CameraHolder.capturer);
        other.hangup(null);
        settle();
        assertFalse(client.calls.containsKey("c10"));
        assertNull(CameraHolder.capturer);
    }

    @Test
    public void pushedStateIsAppliedAndAStoppedCallTakesNoSignaling() throws Exception {
        MilatroCall call = start("c7");
        // A pushed 180 becomes the call status and is reported as RINGING. After
        // CALL_STOP_FROM_SERVER the call is ended, and a later sdp is neither applied nor held.
        push(MessageType.CALL_STATE_FROM_SERVER, "callId", "c7", "code", 180);
        settle();
        assertEquals(180, call.getCallStatus());
        push(MessageType.CALL_STOP_FROM_SERVER, "callId", "c7");
        settle();
        signal("c7", "d1", "sdp", AUDIO);
        assertTrue(call.isEnded);
        assertEquals(0, kept("c7d1"));
        assertEquals(List.of("RINGING", "ENDED"), events);
    }

    @Test
    public void signalingIsAppliedByStatusAndDevice() throws Exception {
        MilatroCall call = start("c8");
        // d1 is the picked device and the status is 180, so d1's first sdp is held. At 200, d2's
        // sdp is held under c8d2 and d1's candidate joins c8d1, giving counts of 2 and 1 with
        // still no peer connection.
        call.devicePicked = true;
        call.deviceId = "d1";
        call.statusCode = 180;
        signal("c8", "d1", "sdp", AUDIO);
        call.statusCode = 200;
        signal("c8", "d2", "sdp", AUDIO);
        signal("c8", "d1", "candidate", null);
        assertEquals(2, kept("c8d1"));
        assertEquals(1, kept("c8d2"));
        assertNull(call.peerConnection);
        // A second sdp from d1, now at 200, sets both the remote and the local description.
        signal("c8", "d1", "sdp", AUDIO);
        assertTrue(call.remoteDescriptionSet && call.localDescriptionSet);
        signal("c8", "d1", "candidate", null);
        // With remoteDescriptionSet cleared and status 1000, a further candidate is held again,
        // leaving two entries under c8d1.
        call.remoteDescriptionSet = false;
        call.statusCode = 1000;
        signal("c8", "d1", "candidate", null);
        assertEquals(2, kept("c8d1"));

        // A phone caller's sdp waits for 200; at 1000 an sdp bundling video makes a video call.
        MilatroCall phone = start("c9", "phoneCall", true);
        // A phone call's signaling has an empty deviceId, so it is held under the bare callId.
        signal("c9", "", "sdp", AUDIO);
        assertEquals(1, kept("c9"));
        phone.statusCode = 1000;
        signal("c9", "", "sdp", VIDEO);
        assertTrue(phone.isVideoCall());
        assertNotNull(CameraHolder.capturer);
        assertTrue(phone.remoteDescriptionSet && phone.localDescriptionSet);
        phone.hangup(null);
        settle();
    }
}
