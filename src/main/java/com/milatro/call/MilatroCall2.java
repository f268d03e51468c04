/*
 * Tracks one call carried over a video room, from its registration in client.roomCalls at
 * construction to its teardown. Before answer, callers set roomToken and, for video, call
 * setVideoCall(true). answer then chains three asynchronous steps: join the room by token, publish
 * a freshly created local track, and report call state 200. Any failure along that chain goes to
 * the caller's StatusListener. hangup sends the end-call request, marks the call ENDED and hands
 * cleanup to CallTeardownTask on the client's executor, while MilatroVideo.forgetCall removes the
 * roomCalls entry under the same callId.
 */
package com.milatro.call;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.listeners.CallbackListener;
import com.milatro.video.MilatroRoom;
import com.milatro.video.MilatroVideo;
import com.milatro.video.MilatroVideoTrack;

import unnamed.CallTeardownTask;
import unnamed.ChatRequest;
import unnamed.ChatRequests;
import unnamed.MessageType;
import unnamed.RequestParams;

/**
 * A call held in a video room. It is kept in client.roomCalls under its callId from its creation
 * until its teardown.
 */
public class MilatroCall2 {
    // Caller's and callee's aliases, the room token the call is answered with, custom data
    public String fromAlias;
    public String toAlias;
    public String roomToken;
    public String customData;
    // Set once the room is joined; the server's 200 then subscribes the remote tracks
    public boolean joined;
    /**
     * Every call starts at CALLING, and hangup is the only shown code that moves it, to ENDED.
     */
    public SignalingState signalingState = SignalingState.CALLING;
    public int statusCode;
    public final MilatroClient client;
    public MilatroRoom room;
    // Published local camera track, screen track, and the remote track reported by onRemoteStream
    public MilatroVideoTrack localTrack;
    public MilatroVideoTrack screenTrack;
    public MilatroVideoTrack remoteTrack;
    public MilatroCallListener callListener;
    /**
     * Key of this call in client.roomCalls; being final, forgetCall later removes exactly the
     * entry the constructor added.
     */
    private final String callId;
    private final String from;
    private final String to;
    /**
     * False by default, so answer captures and publishes audio only unless setVideoCall(true) ran
     * first.
     */
    private boolean videoCall;

    public MilatroCall2(MilatroClient client, String callId, String from, String to) {
        this.client = client;
        this.callId = callId;
        this.from = from;
        this.to = to;
        // The call registers itself as the constructor's last step, after callId, from and to are
        // assigned, so any lookup through roomCalls sees them set.
        client.roomCalls.put(callId, this);
    }

    public String getCallId() {
        return this.callId;
    }

    public String getFrom() {
        return this.from;
    }

    public String getTo() {
        return this.to;
    }

    public boolean isVideoCall() {
        return this.videoCall;
    }

    /**
     * Read only inside answer's join callback, so it has to be set before the room join completes
     * to affect what is captured and published.
     */
    public void setVideoCall(boolean videoCall) {
        this.videoCall = videoCall;
    }

    public void setCallListener(MilatroCallListener listener) {
        this.callListener = listener;
    }

    /**
     * Joins the room with the room token, publishes the local camera track (video only for a
     * video call), then sends call state 200; its reply reaches the listener.
     */
    public void answer(final StatusListener listener) {
        // roomToken is sent as it stands, so it must be set before answering; the room arrives
        // asynchronously in onSuccess.
        MilatroVideo.joinRoom(this.client, this.roomToken, new CallbackListener<MilatroRoom>() {
            @Override
            public void onSuccess(MilatroRoom room) {
                // Qualified with MilatroCall2.this because the callback parameter of the same name
                // shadows the field.
                MilatroCall2.this.room = room;
                joined = true;
                MilatroVideoTrack.Options options = new MilatroVideoTrack.Options();
                options.audio(true);
                // options.video decides whether createLocalMedia captures the camera, while
                // setVideoEnabled on the next lines sets the "video" flag that room.publish sends;
                // both follow videoCall so they agree.
                options.video(videoCall);
                localTrack = new MilatroVideoTrack();
                localTrack.markAsLocal();
                localTrack.setVideoEnabled(videoCall);
                // Local media is created before publish so the track already carries it when the
                // server's publish reply starts its connection.
                localTrack.createLocalMedia(client.context, options);
                room.publish(localTrack, new StatusListener() {
                    @Override
                    public void onSuccess() {
                        // Call state 200 is sent only after the publish succeeds; the caller's
                        // listener is registered for the reply to this request rather than called
                        // directly here.
                        ChatRequests.sendVideoRoomCallState(client, MilatroClient.listen(listener), callId, 200);
                    }

                    @Override
                    public void onError(MilatroError error) {
                        // A failed publish reaches the caller through the same path as a failed
                        // join.
                        fail(listener, error);
                    }
                });
            }

            @Override
            public void onError(MilatroError error) {
                fail(listener, error);
            }
        });
    }

    /**
     * Sends VIDEO_ROOM_END_CALL, whose reply reaches the listener, and tears the call down.
     */
    public void hangup(StatusListener listener) {
        ChatRequest request = new ChatRequest(MessageType.VIDEO_ROOM_END_CALL);
        RequestParams.put(MilatroClient.listen(listener), request, "requestId", "callId", this.callId);
        // With no messageSender the request is dropped, yet the state change and teardown below
        // still run, so the call always ends locally.
        if (this.client.messageSender != null) {
            this.client.messageSender.send(request);
        }
        this.signalingState = SignalingState.ENDED;
        teardown();
    }

    /**
     * Runs CallTeardownTask on the client's executor.
     */
    public void teardown() {
        // Only schedules the task; teardown returns before any cleanup has happened.
        this.client.executor.execute(new CallTeardownTask(this));
    }

    /**
     * Lets answer accept a null listener, in which case errors are silently dropped.
     */
    private static void fail(StatusListener listener, MilatroError error) {
        if (listener != null) {
            listener.onError(error);
        }
    }

    public enum SignalingState {
        CALLING,
        RINGING,
        ANSWERED,
        BUSY,
        ENDED
    }

    public enum EndCallCause {
        /**
         * getValue gives the human-readable text of each cause, e.g. USER_BUSY gives "User busy".
         */
        NORMAL("Normal call clearing"),
        USER_BUSY("User busy");

        private final String value;

        EndCallCause(String value) {
            this.value = value;
        }

        public String getValue() {
            return this.value;
        }
    }

    public enum MediaState {
        CONNECTED,
        DISCONNECTED
    }

    public interface MilatroCallListener {
        void onSignalingStateChange(MilatroCall2 call, SignalingState state, String reason, int sipCode, String sipReason);

        /**
         * The first remote camera track delivers media; it is in call.remoteTrack.
         */
        void onRemoteStream(MilatroCall2 call);

        void onVideoTrackAdded(MilatroVideoTrack track);

        void onMediaStateChange(MilatroCall2 call, MediaState state);
    }
}
