/*
 * Static entry points for video rooms. joinRoom sends the token and leaves the creation of the
 * room to the server's reply. release and forgetCall undo local bookkeeping, removing a room's
 * tracks and its entry in client.rooms or a call's entry in client.roomCalls. The shared
 * iceServers list is read by every track's peer connection.
 */
package com.milatro.video;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall2;
import com.milatro.messaging.listeners.CallbackListener;

import java.util.ArrayList;

import unnamed.ChatRequest;
import unnamed.IceServerConfig;
import unnamed.MessageType;

/**
 * Entry point of video rooms: joining with a room token, the ICE servers every track's peer
 * connection uses, and the release of rooms and finished calls.
 */
public final class MilatroVideo {
    /**
     * One list for the whole process, so changes affect every peer connection created afterwards.
     */
    public static final ArrayList<IceServerConfig> iceServers = new ArrayList<>();

    /**
     * The VIDEO_ENDPOINT_JOIN_ROOM reply (VideoJoinRoomHandler) hands the listener the room with
     * the tracks already in it.
     */
    public static void joinRoom(MilatroClient client, String token, CallbackListener<MilatroRoom> listener) {
        // If messageSender is null the request is never sent and the registered listener receives
        // nothing from this call.
        int requestId = client.listen(listener);
        ChatRequest request = new ChatRequest(MessageType.VIDEO_ENDPOINT_JOIN_ROOM);
        request.put("requestId", requestId);
        request.put("token", token);
        if (client.messageSender != null) {
            client.messageSender.send(request);
        }
    }

    /**
     * Releases every track of the room and forgets the room.
     */
    public static void release(MilatroRoom room) {
        // Each track is released before the map is cleared, so none stays stored after its
        // release.
        for (MilatroVideoTrack track : room.tracks.values()) {
            track.release();
        }
        room.tracks.clear();
        // Keyed by room id, so only the room with this id is removed from client.rooms.
        room.client.rooms.remove(room.getId());
    }

    /**
     * Forgets a finished call.
     */
    public static void forgetCall(MilatroClient client, MilatroCall2 call) {
        // Removes the entry the MilatroCall2 constructor added under the same callId.
        client.roomCalls.remove(call.getCallId());
    }
}
