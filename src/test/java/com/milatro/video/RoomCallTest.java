/*
 * Drives one incoming video room call, call id c1, through the client: each test pushes server
 * packets, answers the client's requests with reply, and checks the events recorded in heard
 * against the client's roomCalls, rooms and track state. The helpers build on each other: invite
 * installs the listener that captures the call, answer adds the room join, camera publish, SDP
 * exchange and call-state acknowledgement, and subscribe adds the server's 200 and the remote
 * track subscription. Each helper awaits its packets in a fixed order, so a change to the client's
 * request order shows up here first.
 */
package com.milatro.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.milatro.ClientTestBase;
import com.milatro.call.MilatroCall2;
import com.milatro.exception.MilatroError;
import com.milatro.listener.MilatroConnectionListener;
import com.milatro.listener.StatusListener;

import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import unnamed.ChatRequest;
import unnamed.IceCandidate2;
import unnamed.IceCandidateTask;
import unnamed.MessageType;

public class RoomCallTest extends ClientTestBase {
    /**
     * Set only by the connection listener in invite, so every other helper must run after invite
     * or it works on null.
     */
    private MilatroCall2 call;

    /**
     * Records each call event as a string in heard so tests can assert the exact order; signaling
     * and media states are stored by enum name, e.g. RINGING or CONNECTED.
     */
    private final MilatroCall2.MilatroCallListener callListener = new MilatroCall2.MilatroCallListener() {
        @Override
        public void onSignalingStateChange(MilatroCall2 c, MilatroCall2.SignalingState state, String reason, int code, String sip) {
            heard.add(state.name());
        }

        @Override
        public void onRemoteStream(MilatroCall2 c) {
            // Reads the remote track's id when the event fires; in callStatesRingSubscribeAndEnd
            // this gives s1, the server track that subscribe requested.
            heard.add("remote " + c.remoteTrack.getId());
        }

        @Override
        public void onVideoTrackAdded(MilatroVideoTrack track) {
            heard.add("track " + track.getId());
        }

        @Override
        public void onMediaStateChange(MilatroCall2 c, MilatroCall2.MediaState state) {
            heard.add(state.name());
        }
    };

    /**
     * Kept apart from invite so a test can push the same invite a second time and check that the
     * listener is not raised again.
     */
    private void pushInvite() throws Exception {
        push(MessageType.VIDEO_ROOM_CALL_INVITE, "callId", "c1", "fromNumber", "bob", "toNumber", "alice",
                "video", true, "roomId", "r1", "roomToken", "rt1");
        settle();
    }

    private void invite() throws Exception {
        connect("alice");
        // The callback attaches callListener to the call, so state pushes that arrive later for
        // this call are recorded in heard.
        client.setConnectionListener(new MilatroConnectionListener() {
            @Override
            public void onIncomingCall2(MilatroCall2 incoming) {
                call = incoming;
                call.setCallListener(callListener);
                heard.add("invite " + incoming.getCallId());
            }
        });
        pushInvite();
    }

    /** Bob's room holds his camera track s1 and a flagged track s2. */
    private void answer() throws Exception {
        invite();
        call.answer(new StatusListener() {
            @Override
            public void onSuccess() {
                heard.add("answered");
            }
        });
        // The join must carry the invite's roomToken rt1; its reply lists two remote tracks, and
        // refusedRoomTokenFailsTheAnswer takes the error branch of this same request instead.
        JSONObject join = awaitPacket(MessageType.VIDEO_ENDPOINT_JOIN_ROOM);
        assertEquals("rt1", join.getString("token"));
        reply(join, "r", 0, "roomId", "r1", "tracks", new JSONArray()
                .put(new JSONObject().put("serverId", "s1").put("userId", "bob"))
                .put(new JSONObject().put("serverId", "s2").put("userId", "bob").put("extraFlag", true)));
        // The camera is published only after the join reply; the reply echoes its localTrackId and
        // gives server id p1, which later becomes the local track's id.
        JSONObject publish = awaitPacket(MessageType.VIDEO_PUBLISH_TRACK);
        assertTrue(publish.getBoolean("video"));
        reply(publish, "r", 0, "roomId", "r1", "localTrackId", publish.getString("localTrackId"),
                "serverTrackId", "p1", "serverPcId", "pc1");
        // The offer for the published track must contain a video media line; the answer pushed
        // back marks both media lines recvonly.
        JSONObject offer = awaitPacket(MessageType.VIDEO_ENDPOINT_SDP);
        assertTrue(offer.getString("data").contains("m=video"));
        pushAnswer(offer.getString("localTrackId"), "recvonly");
        // The client reports 200 for the call; the helper waits for "answered" only after
        // acknowledging this request with r 0.
        JSONObject state = awaitPacket(MessageType.VIDEO_ROOM_CALL_STATE);
        assertEquals(200, state.getInt("code"));
        reply(state, "r", 0);
        waitUntil(() -> heard.contains("answered"));
    }

    /**
     * Builds a minimal SDP answer with one audio and one video line carrying the same direction,
     * sent as a JSON string in data for the given local track id.
     */
    private void pushAnswer(String localTrackId, String direction) throws Exception {
        String sdp = "v=0\r\na=msid-semantic: WMS srv\r\nm=audio 9 X 111\r\na=" + direction
                + "\r\nm=video 9 X 96\r\na=" + direction + "\r\n";
        push(MessageType.VIDEO_ENDPOINT_SDP_FROM_SERVER, "roomId", "r1", "localTrackId", localTrackId,
                "data", new JSONObject().put("type", "answer").put("sdp", sdp).toString());
    }

    /**
     * Pushes a call-state code for c1; the heard assertions show 180 becomes RINGING, 200 becomes
     * ANSWERED and 486 becomes BUSY.
     */
    private void pushState(int code) throws Exception {
        push(MessageType.VIDEO_ROOM_CALL_STATE_FROM_SERVER, "callId", "c1", "code", code);
    }

    /** The server's 200 subscribes s1; returns the local id its offer came with. */
    private String subscribe() throws Exception {
        pushState(200);
        // Only s1 is subscribed, not the flagged s2; callStatesRingSubscribeAndEnd also checks
        // that no second subscribe request follows.
        JSONObject subscribe = awaitPacket(MessageType.VIDEO_SUBSCRIBE_TRACK);
        assertEquals("s1", subscribe.getString("serverTrackId"));
        reply(subscribe, "r", 0, "roomId", "r1", "serverTrackId", "s1", "serverPcId", "pc2");
        // The returned id is the one that later SDP answers and candidates must carry to reach the
        // subscribed track.
        return awaitPacket(MessageType.VIDEO_ENDPOINT_SDP).getString("localTrackId");
    }

    @Test
    public void incomingCallReachesTheListenerOnce() throws Exception {
        invite();
        pushInvite();
        // The repeated invite must not raise onIncomingCall2 again: heard keeps one entry and
        // roomCalls still maps c1 to the first call object.
        assertEquals(List.of("invite c1"), heard);
        assertSame(call, client.roomCalls.get("c1"));
        assertTrue(call.isVideoCall());
        assertEquals("rt1", call.roomToken);
    }

    @Test
    public void answerJoinsTheRoomAndPublishesTheCamera() throws Exception {
        answer();
        MilatroRoom room = client.rooms.get("r1");
        assertSame(room, call.room);
        // Remote tracks are keyed by server id, while the published camera stays keyed by its
        // local id even after its id has become p1.
        assertEquals(Set.of("s1", "s2", call.localTrack.localId), room.tracks.keySet());
        assertEquals("p1", call.localTrack.getId());
        // Both flags must be set: the peer connection exists and the recvonly answer has been
        // applied.
        assertTrue(call.localTrack.peerReady && call.localTrack.remoteDescriptionReady);
        // The client's own ICE candidate is sent for the published track, tagged with room r1 and
        // its local id.
        JSONObject candidate = awaitPacket(MessageType.VIDEO_ENDPOINT_CANDIDATE);
        assertEquals(call.localTrack.localId, candidate.getString("localTrackId"));
        assertEquals("r1", candidate.getString("roomId"));
    }

    @Test
    public void refusedRoomTokenFailsTheAnswer() throws Exception {
        invite();
        call.answer(new StatusListener() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onError(MilatroError error) {
                heard.add("error " + error.getCode());
            }
        });
        // A 404 reply to the join makes the answer fail: onError receives code 404 and call.room
        // stays null.
        reply(awaitPacket(MessageType.VIDEO_ENDPOINT_JOIN_ROOM), "r", 404, "message", "No room");
        settle();
        assertEquals(List.of("invite c1", "error 404"), heard);
        assertNull(call.room);
    }

    @Test
    public void callStatesRingSubscribeAndEnd() throws Exception {
        answer();
        // Trace of heard: invite and answered from answer(), RINGING from 180, ANSWERED from the
        // 200 inside subscribe, then remote s1 and CONNECTED once the sendonly answer for the
        // subscribed track is applied.
        pushState(180);
        pushAnswer(subscribe(), "sendonly");
        settle();
        // With millis 0, Recorded.await only scans packets already received and then returns null,
        // so this checks that no second subscribe was sent.
        assertNull(server.awaitPacket(MessageType.VIDEO_SUBSCRIBE_TRACK.code, 0));
        assertEquals(List.of("invite c1", "answered", "RINGING", "ANSWERED", "remote s1", "CONNECTED"), heard);
        // A 486 tears the call down: the camera is unpublished by server id p1 and the room is
        // left; BUSY is the seventh heard entry, index 6, and both tracks lose their peer
        // connections.
        pushState(486);
        assertEquals("p1", awaitPacket(MessageType.VIDEO_UNPUBLISH_TRACK).getString("serverTrackId"));
        awaitPacket(MessageType.VIDEO_LEFT_ROOM);
        settle();
        assertEquals("BUSY", heard.get(6));
        assertNull(client.roomCalls.get("c1"));
        assertNull(client.rooms.get("r1"));
        assertNull(call.localTrack.peerConnection);
        assertNull(call.remoteTrack.peerConnection);
    }

    @Test
    public void remoteCandidatesWaitForTheAnswer() throws Exception {
        answer();
        String localTrackId = subscribe();
        // Both candidates arrive before the SDP answer for the subscribed track, so they must be
        // queued on that track in arrival order rather than applied.
        for (String sdp : new String[] {"a", "b"}) {
            push(MessageType.VIDEO_ENDPOINT_CANDIDATE_FROM_SERVER, "roomId", "r1", "localTrackId", localTrackId,
                    "data", new JSONObject().put("sdpMid", "0").put("sdpMLineIndex", 0).put("candidate", sdp).toString());
        }
        settle();
        MilatroVideoTrack track = call.room.tracks.get(localTrackId);
        Object[] pending = track.pendingCandidates.toArray();
        assertEquals("ab", ((IceCandidate2) pending[0]).sdp + ((IceCandidate2) pending[1]).sdp);
        // Applying the answer must drain the queued candidates.
        pushAnswer(localTrackId, "sendonly");
        settle();
        assertTrue(track.pendingCandidates.isEmpty());
        // A candidate for a track the room no longer holds is dropped.
        int code = MessageType.VIDEO_ENDPOINT_CANDIDATE_FROM_SERVER.code;
        String data = new JSONObject().put("sdpMid", "0").put("sdpMLineIndex", 0).put("candidate", "c").toString();
        // The task runs on the test thread with the unknown id gone; the test passes as long as no
        // exception escapes run.
        new IceCandidateTask(new ChatRequest(code, packet(code, "roomId", "r1", "localTrackId", "gone", "data", data).toString()), client).run();
    }

    @Test
    public void hangupEndsTheCall() throws Exception {
        answer();
        // Hangup sends the end-call request for c1; onSuccess and the emptying of roomCalls are
        // awaited only after the reply and the room leave.
        call.hangup(new StatusListener() {
            @Override
            public void onSuccess() {
                heard.add("hung up");
            }
        });
        JSONObject end = awaitPacket(MessageType.VIDEO_ROOM_END_CALL);
        assertEquals("c1", end.getString("callId"));
        reply(end, "r", 0);
        awaitPacket(MessageType.VIDEO_LEFT_ROOM);
        waitUntil(() -> heard.contains("hung up") && client.roomCalls.isEmpty());
    }

    @Test
    public void serverEndTearsTheCallDown() throws Exception {
        answer();
        // The client sends no end request for a server-side end but still leaves the room; ENDED
        // is the third event, after invite and answered.
        push(MessageType.VIDEO_ROOM_END_CALL_FROM_SERVER, "callId", "c1");
        awaitPacket(MessageType.VIDEO_LEFT_ROOM);
        settle();
        assertEquals("ENDED", heard.get(2));
        assertTrue(client.roomCalls.isEmpty());
    }

    @Test
    public void roomEventsReachTheRoomListener() throws Exception {
        answer();
        MilatroRoom room = call.room;
        // Cleared so the final list holds only room events, not the call events recorded by
        // answer.
        heard.clear();
        room.setListener(new MilatroRoom.Listener() {
            @Override
            public void onVideoTrackAdded(MilatroRoom r, MilatroVideoTrack track) {
                heard.add("added " + track.getId());
            }

            @Override
            public void onVideoTrackRemoved(MilatroRoom r, MilatroVideoTrack track) {
                heard.add("removed " + track.getId());
            }

            @Override
            public void onParticipantJoined(MilatroRoom r, RemoteParticipant participant) {
                heard.add("joined " + participant.getUserId());
            }

            @Override
            public void onParticipantLeft(MilatroRoom r, RemoteParticipant participant) {
                heard.add("left " + participant.getUserId());
            }

            @Override
            public void onMessage(MilatroRoom r, String from, JSONObject message) {
                heard.add(from + " " + message);
            }

            @Override
            public void onTrackMediaChange(MilatroRoom r, MilatroVideoTrack track, MilatroVideoTrack.MediaType type, boolean enabled) {
                heard.add(track.getId() + " " + type + " " + enabled);
            }
        });
        // A track for a user id not yet in the room creates a participant; the assertSame below
        // shows that the participant and the room share the same track object.
        JSONObject carol = new JSONObject().put("serverId", "s3").put("userId", "carol");
        push(MessageType.VIDEO_TRACK_ADDED_FROM_SERVER, "roomId", "r1", "track", carol);
        push(MessageType.VIDEO_ROOM_JOINED_FROM_SERVER, "roomId", "r1", "userId", "dave");
        push(MessageType.VIDEO_ROOM_MSG_FROM_SERVER, "roomId", "r1", "from", "dave", "msg", new JSONObject().put("t", 1));
        // The expected "s3 VIDEO false" shows that mediaType 2 reaches the listener as
        // MediaType.VIDEO with enabled false.
        push(MessageType.VIDEO_ROOM_ENABLE_DISABLE_AUDIO_VIDEO_NOTIFICATION, "roomId", "r1", "serverTrackId", "s3",
                "mediaType", 2, "enable", false);
        settle();
        MilatroVideoTrack s3 = room.tracks.get("s3");
        assertSame(s3, room.participants.get("carol").tracks.get("s3"));
        // Removing the track drops it from the room and from its participant, but the participant
        // itself stays; only the left push removes the other user.
        push(MessageType.VIDEO_TRACK_REMOVED_FROM_SERVER, "roomId", "r1", "track", carol);
        push(MessageType.VIDEO_ROOM_LEFT_FROM_SERVER, "roomId", "r1", "userId", "dave");
        settle();
        assertEquals(List.of("added s3", "joined dave", "dave {\"t\":1}", "s3 VIDEO false", "removed s3", "left dave"), heard);
        assertFalse(room.tracks.containsKey("s3") || room.participants.get("carol").tracks.containsKey("s3") || room.participants.containsKey("dave"));
    }
}
