/*
 * Holds one 1:1 call's identity, flags and media, and exposes answer, hangup, reject and
 * switchCamera. Each of these is queued on client.executor, so they run in order with one another
 * and with other executor work. Signaling that arrives before the call is answered waits in
 * client.signalings under callId plus deviceId, and answer drains it into mediaSession. finishCall
 * tears the call down: it flags the call, cancels timer, drops its map entries and optionally
 * releases the media.
 */
package com.milatro.call;

import com.milatro.MilatroClient;
import com.milatro.listener.StatusListener;

import java.util.List;
import java.util.Timer;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.PeerConnection;

import unnamed.ChatRequests;
import unnamed.StringPair;

/**
 * A 1:1 call. Its public calls run as tasks on client.executor, where the server's signaling for
 * it is routed too (CallSignalingTask).
 */
public class MilatroCall {
    /**
     * Delay in milliseconds before an incoming call is checked to still exist on the server.
     */
    public static long checkExistDelay = 3000;

    public final MilatroClient client;
    public final String callId;
    public final String from;
    public final String to;
    public final boolean isIncoming;
    /**
     * The other side is a phone number, not an app.
     */
    public boolean phoneCall;
    public boolean videoCall;
    /**
     * These fields are volatile, so reads from other threads see updates made on the executor.
     */
    public volatile boolean isEnded;
    public volatile int statusCode;
    /**
     * Holds the request id of the most recent answer.
     */
    public int requestId;
    public SignalingState signalingState = SignalingState.CALLING;
    public MilatroCallListener callListener;
    /**
     * The call has finished: its signaling is ignored.
     */
    public volatile boolean finished;
    /**
     * The call was picked on one device, deviceId: only that device's sdp is applied.
     */
    public boolean devicePicked;
    public String deviceId;
    /**
     * Answered here: the remote sdp is applied as it comes.
     */
    public boolean answered;
    /**
     * Remote candidates are applied only once both descriptions are set.
     */
    public boolean remoteDescriptionSet;
    public boolean localDescriptionSet;
    public final CallMediaSession mediaSession = new CallMediaSession(this);
    public PeerConnection peerConnection;
    /**
     * The camera the next switch goes to: the secondary one while set.
     */
    public boolean useSecondaryCamera = true;
    public String primaryCameraId;
    public String secondaryCameraId;
    /**
     * The timer for the exist check; finishCall cancels it.
     */
    public Timer timer;

    public MilatroCall(MilatroClient client, String callId, String from, String to, boolean isIncoming) {
        this.client = client;
        this.callId = callId;
        this.from = from;
        this.to = to;
        this.isIncoming = isIncoming;
    }

    public void setCallListener(MilatroCallListener listener) {
        this.callListener = listener;
    }

    public int getCallStatus() {
        return statusCode;
    }

    public boolean isVideoCall() {
        return videoCall;
    }

    public void setVideoCall(boolean videoCall) {
        this.videoCall = videoCall;
    }

    public boolean isAppToPhoneCall() {
        return phoneCall && !isIncoming;
    }

    public boolean isPhoneToAppCall() {
        return phoneCall && isIncoming;
    }

    /**
     * Sends state 200, starts the media, then applies the signaling kept for the call in the order
     * it came. The listener hears the server's reply.
     */
    public void answer(StatusListener listener) {
        client.executor.execute(() -> {
            // The listener is registered in the static RequestRegistry, so the server's reply
            // under this id reaches it.
            requestId = MilatroClient.listen(listener);
            answered = true;
            statusCode = 200;
            ChatRequests.sendCallState(client, requestId, callId, 200);
            // Media starts before the kept signaling is applied, so the connection already exists
            // for it.
            mediaSession.start();
            // Removing the list claims it, so signaling kept after this point lands in a new list.
            // For call c1 on device d2 the key is c1d2; a null deviceId gives c1null.
            List<StringPair> kept = client.signalings.remove(callId + deviceId);
            if (kept == null) {
                return;
            }
            // The catch sits outside the loop, so one malformed entry stops the remaining entries
            // from being applied.
            try {
                for (StringPair signaling : kept) {
                    JSONObject data = new JSONObject(signaling.second);
                    // The type is matched ignoring case, and anything other than sdp is treated as
                    // a candidate.
                    if (signaling.first.equalsIgnoreCase("sdp")) {
                        mediaSession.setRemoteSdp(this, data);
                    } else {
                        mediaSession.addRemoteCandidate(data);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });
    }

    public void hangup(StatusListener listener) {
        client.executor.execute(new EndCallTask(this, listener));
    }

    public void reject(StatusListener listener) {
        client.executor.execute(new RejectCallTask(this, listener));
    }

    public void switchCamera(StatusListener listener) {
        client.executor.execute(new SwitchCameraTask(this, listener));
    }

    /**
     * Releases the media: peer connection and camera.
     */
    public void cleanup() {
        // Passes true for releaseCamera, so the camera is released as well.
        mediaSession.release(true, true);
    }

    /**
     * Ends the call here: its signaling is ignored and dropped, the exist check cancelled, and it
     * leaves client.calls; release also releases the media.
     */
    public void finishCall(boolean release) {
        isEnded = true;
        finished = true;
        if (timer != null) {
            timer.cancel();
        }
        client.calls.remove(callId);
        // Drops every kept list whose key starts with callId, which covers all devices of the
        // call.
        client.signalings.keySet().removeIf(key -> key.startsWith(callId));
        if (release) {
            cleanup();
        }
    }

    public enum SignalingState {
        CALLING, RINGING, ANSWERED, BUSY, ENDED
    }

    public interface MilatroCallListener {
        void onSignalingStateChange(MilatroCall call, SignalingState state, String reason, int sipCode, String sipReason);
    }
}
