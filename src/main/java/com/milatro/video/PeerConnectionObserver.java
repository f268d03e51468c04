/*
 * Connects WebRTC peer connection events to one MilatroVideoTrack and to the signaling server.
 * Each local ICE candidate goes out as a VIDEO_ENDPOINT_CANDIDATE packet through the static send,
 * which is public and takes any packet type. A received stream is stored on the track before the
 * track's listener is told. ICE state changes are reduced to two media states. Every callback
 * works on the same track, and the other Observer callbacks are left empty.
 */
package com.milatro.video;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;

import unnamed.ChatRequest;
import unnamed.MessageType;

/**
 * Sends the track's ICE candidates to the server and tells the track's listener when media
 * arrives and when the connection comes up or goes down.
 */
public final class PeerConnectionObserver implements PeerConnection.Observer {
    /**
     * The track that every callback reads and writes; it is fixed at construction, so each
     * observer serves one track.
     */
    private final MilatroVideoTrack track;

    public PeerConnectionObserver(MilatroVideoTrack track) {
        this.track = track;
    }

    /**
     * Sends a packet about the track's connection: its room, its local id and the given
     * key/value pairs as a JSON string in "data".
     */
    public static void send(MilatroVideoTrack track, MessageType type, Object... pairs) {
        try {
            JSONObject data = new JSONObject();
            // pairs alternate key and value: k walks the even positions and k + 1 holds the
            // matching value, so the six arguments from onIceCandidate become three JSON fields.
            for (int k = 0; k < pairs.length; k += 2) {
                data.put((String) pairs[k], pairs[k + 1]);
            }
            ChatRequest request = new ChatRequest(type);
            request.put("roomId", track.roomId);
            request.put("localTrackId", track.localId);
            // data goes in as a serialized string, not a nested object, so the server receives one
            // JSON string inside the packet.
            request.put("data", data.toString());
            // With no message sender, the packet is built and then dropped without any notice.
            if (track.milatroClient.messageSender != null) {
                track.milatroClient.messageSender.send(request);
            }
        } catch (JSONException e) {
            // A JSONException from data.put skips the send entirely, so no partial packet goes
            // out.
            e.printStackTrace();
        }
    }

    @Override
    public void onIceCandidate(IceCandidate candidate) {
        send(this.track, MessageType.VIDEO_ENDPOINT_CANDIDATE, "sdpMid", candidate.sdpMid,
                "sdpMLineIndex", candidate.sdpMLineIndex, "candidate", candidate.sdp);
    }

    /**
     * A subscribed track renders the first video track of localStream, so the received stream is
     * kept there.
     */
    @Override
    public void onAddStream(MediaStream stream) {
        this.track.localStream = stream;
        // The stream is stored before the listener runs, so onMediaAvailable can already render
        // it.
        if (this.track.listener != null) {
            this.track.listener.onMediaAvailable();
        }
    }

    @Override
    public void onIceConnectionChange(PeerConnection.IceConnectionState state) {
        // Only three states are reported: CONNECTED maps to CONNECTED, DISCONNECTED and FAILED
        // both map to DISCONNECTED, and every other state, COMPLETED and CLOSED included, is
        // ignored.
        if (this.track.listener != null && (state == PeerConnection.IceConnectionState.CONNECTED
                || state == PeerConnection.IceConnectionState.DISCONNECTED || state == PeerConnection.IceConnectionState.FAILED)) {
            this.track.listener.onMediaStateChange(state == PeerConnection.IceConnectionState.CONNECTED
                    ? MilatroVideoTrack.MediaState.CONNECTED : MilatroVideoTrack.MediaState.DISCONNECTED);
        }
    }

    /**
     * The remaining Observer callbacks are required by the interface and do nothing here.
     */
    @Override
    public void onSignalingChange(PeerConnection.SignalingState state) {
    }

    @Override
    public void onIceConnectionReceivingChange(boolean receiving) {
    }

    @Override
    public void onIceGatheringChange(PeerConnection.IceGatheringState state) {
    }

    @Override
    public void onIceCandidatesRemoved(IceCandidate[] candidates) {
    }

    @Override
    public void onRemoveStream(MediaStream stream) {
    }

    @Override
    public void onDataChannel(DataChannel channel) {
    }

    @Override
    public void onRenegotiationNeeded() {
    }
}
