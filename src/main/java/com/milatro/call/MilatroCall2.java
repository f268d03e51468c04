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
 * A call held in a video room. It is kept in client.D under its callId from its creation until
 * its teardown.
 */
public class MilatroCall2 {
    // Caller's and callee's aliases, the room token the call is answered with, custom data
    public String c;
    public String d;
    public String e;
    public String h;
    // Set once the room is joined; the server's 200 then subscribes the remote tracks
    public boolean j;
    public SignalingState k_2 = SignalingState.CALLING;
    public int l;
    public final MilatroClient r;
    public MilatroRoom s;
    // Published local camera track, screen track, and the remote track reported by onRemoteStream
    public MilatroVideoTrack t;
    public MilatroVideoTrack u;
    public MilatroVideoTrack v;
    public MilatroCallListener w;
    private final String callId;
    private final String from;
    private final String to;
    private boolean videoCall;

    public MilatroCall2(MilatroClient client, String callId, String from, String to) {
        this.r = client;
        this.callId = callId;
        this.from = from;
        this.to = to;
        client.D.put(callId, this);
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

    public void setVideoCall(boolean videoCall) {
        this.videoCall = videoCall;
    }

    public void setCallListener(MilatroCallListener listener) {
        this.w = listener;
    }

    /**
     * Joins the room with the room token, publishes the local camera track (video only for a
     * video call), then sends call state 200; its reply reaches the listener.
     */
    public void answer(final StatusListener listener) {
        MilatroVideo.joinRoom(this.r, this.e, new CallbackListener<MilatroRoom>() {
            @Override
            public void onSuccess(MilatroRoom room) {
                s = room;
                j = true;
                MilatroVideoTrack.Options options = new MilatroVideoTrack.Options();
                options.audio(true);
                options.video(videoCall);
                t = new MilatroVideoTrack();
                t.markAsLocal();
                t.setVideoEnabled(videoCall);
                t.createLocalMedia(r.j, options);
                room.publish(t, new StatusListener() {
                    @Override
                    public void onSuccess() {
                        ChatRequests.sendVideoRoomCallState(r, MilatroClient.listen(listener), callId, 200);
                    }

                    @Override
                    public void onError(MilatroError error) {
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
        if (this.r.f != null) {
            this.r.f.send(request);
        }
        this.k_2 = SignalingState.ENDED;
        b();
    }

    /**
     * Runs CallTeardownTask on the client's executor.
     */
    public void b() {
        this.r.l.execute(new CallTeardownTask(this));
    }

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
         * The first remote camera track delivers media; it is in call.v.
         */
        void onRemoteStream(MilatroCall2 call);

        void onVideoTrackAdded(MilatroVideoTrack track);

        void onMediaStateChange(MilatroCall2 call, MediaState state);
    }
}
