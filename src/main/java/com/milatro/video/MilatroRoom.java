/*
 * Client-side model of one joined room, kept in step with the server by request messages. Each
 * operation registers its StatusListener with MilatroClient.listen, tags the request with that
 * requestId and the room id, and sends it through the client's messageSender. The server's reply
 * then completes the step, such as giving a published track its server ids. Local bookkeeping in
 * tracks and participants is updated before the request goes out, except in subscribe, which
 * changes only the track itself.
 */
package com.milatro.video;

import com.milatro.MilatroClient;
import com.milatro.listener.StatusListener;

import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ChatRequest;
import unnamed.MessageType;

/**
 * A joined video room. tracks holds its tracks: a remote track under its server id until it is
 * subscribed, then, like a published track, under its local id (track.localId).
 */
public class MilatroRoom {
    public final MilatroClient client;
    /**
     * Remote participants keyed by user id, created on demand by addRemoteTrack.
     */
    public final ConcurrentHashMap<String, RemoteParticipant> participants = new ConcurrentHashMap<>();
    public Listener listener;
    public final ConcurrentHashMap<String, MilatroVideoTrack> tracks = new ConcurrentHashMap<>();
    private final String id;

    public MilatroRoom(MilatroClient client, String id) {
        this.client = client;
        this.id = id;
    }

    public String getId() {
        return this.id;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * The VIDEO_PUBLISH_TRACK reply (VideoPublishTrackHandler) gives the track its server ids and
     * starts its connection.
     */
    public void publish(MilatroVideoTrack track, StatusListener listener) {
        // The track takes the room's client, id and the current user before it is stored, so later
        // handling of the publish reply can find everything through the track.
        track.milatroClient = this.client;
        track.roomId = this.id;
        track.userId = this.client.getUserId();
        // Stored under localId before the request leaves, since the server has not yet assigned an
        // id; MilatroVideo.release will therefore also release a track whose publish never
        // completed.
        this.tracks.put(track.localId, track);
        ChatRequest request = request(MessageType.VIDEO_PUBLISH_TRACK, listener);
        request.put("localTrackId", track.localId);
        request.put("audio", track.audioEnabled);
        request.put("video", track.videoEnabled);
        request.put("screen", track.screenCapture);
        send(request);
    }

    /**
     * The options say what to receive. The VIDEO_SUBSCRIBE_TRACK reply (SubscribeVideoTrackTask)
     * starts the connection.
     */
    public void subscribe(MilatroVideoTrack track, MilatroVideoTrack.Options options, StatusListener listener) {
        // The requested audio and video choices are written to the track first, so the flags sent
        // below and the track's own state always agree.
        track.setAudioEnabled(options.audioEnabled());
        track.setVideoEnabled(options.videoEnabled());
        ChatRequest request = request(MessageType.VIDEO_SUBSCRIBE_TRACK, listener);
        // serverTrackId tells the server which track to send, and localTrackId lets the reply find
        // the local track object.
        request.put("serverTrackId", track.getId());
        request.put("localTrackId", track.localId);
        request.put("audio", track.audioEnabled);
        request.put("video", track.videoEnabled);
        send(request);
    }

    public void unpublish(MilatroVideoTrack track, StatusListener listener) {
        // Removed before release, so a later MilatroVideo.release of the room does not release
        // this track again.
        this.tracks.remove(track.localId);
        ChatRequest request = request(MessageType.VIDEO_UNPUBLISH_TRACK, listener);
        request.put("serverTrackId", track.getId());
        send(request);
        // Released right after sending, without waiting for the server's reply.
        track.release();
    }

    /**
     * With release set, the room is also released as MilatroVideo.release does.
     */
    public void leave(boolean release, StatusListener listener) {
        // The leave request goes out first; release then happens at once, without waiting for a
        // reply.
        send(request(MessageType.VIDEO_LEFT_ROOM, listener));
        if (release) {
            MilatroVideo.release(this);
        }
    }

    /**
     * Keeps a remote track from the server's track JSON in tracks under its server id and in its
     * participant, which is added to participants when new.
     */
    public MilatroVideoTrack addRemoteTrack(JSONObject json) throws JSONException {
        MilatroVideoTrack track = new MilatroVideoTrack();
        track.milatroClient = this.client;
        track.roomId = this.id;
        track.trackId = json.getString("serverId");
        track.userId = json.getString("userId");
        // A missing "audio" or "video" defaults to true, and a missing "screen" or "extraFlag" to
        // false; a missing "serverId" or "userId" throws JSONException before anything is stored.
        track.audioEnabled = json.optBoolean("audio", true);
        track.videoEnabled = json.optBoolean("video", true);
        track.screenCapture = json.optBoolean("screen");
        track.extraFlag = json.optBoolean("extraFlag");
        // A repeated serverId replaces the earlier track in both tracks and its participant.
        this.tracks.put(track.trackId, track);
        // The participant is created with the track's user id on first sight, so a user's second
        // track joins the existing participant.
        this.participants.computeIfAbsent(track.userId, RemoteParticipant::new).tracks.put(track.trackId, track);
        return track;
    }

    private ChatRequest request(MessageType type, StatusListener listener) {
        // The listener is registered before anything is sent, and the returned id lets the reply
        // be routed back to it.
        int requestId = MilatroClient.listen(listener);
        ChatRequest request = new ChatRequest(type);
        request.put("requestId", requestId);
        request.put("roomId", this.id);
        return request;
    }

    private void send(ChatRequest request) {
        // Without a messageSender the request is silently dropped and nothing is reported here.
        if (this.client.messageSender != null) {
            this.client.messageSender.send(request);
        }
    }

    public interface Listener {
        void onVideoTrackAdded(MilatroRoom room, MilatroVideoTrack track);

        void onVideoTrackRemoved(MilatroRoom room, MilatroVideoTrack track);

        void onParticipantJoined(MilatroRoom room, RemoteParticipant participant);

        void onParticipantLeft(MilatroRoom room, RemoteParticipant participant);

        void onMessage(MilatroRoom room, String from, JSONObject message);

        void onTrackMediaChange(MilatroRoom room, MilatroVideoTrack track, MilatroVideoTrack.MediaType mediaType, boolean enabled);
    }
}
