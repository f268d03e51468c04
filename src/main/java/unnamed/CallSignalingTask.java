package unnamed;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Routes an sdp or other signaling packet for a MilatroCall from client.calls either to
 * call.mediaSession or to client.signalings, which is keyed by callId followed by deviceId.
 */
public final class CallSignalingTask implements Runnable {
    public final ChatRequest request;
    public final MilatroClient client;

    public CallSignalingTask(final ChatRequest request, final MilatroClient client) {
        this.request = request;
        this.client = client;
    }

    @Override
    public final void run() {
        this.request.parse();
        try {
            final String callId = this.request.getString("callId");
            // Without a deviceId, the key for client.signalings is the callId alone.
            final String fromDevice = this.request.optString("deviceId", "");
            final MilatroCall call = this.client.calls.get(callId);
            if (call == null) {
                return;
            }
            // Finished calls ignore all signaling.
            if (call.finished) {
                return;
            }
            final String signalingType = this.request.getString("type");
            final String signalingData = this.request.getString("data");
            final StringPair signaling = new StringPair(signalingType, signalingData);
            // call.deviceId records the sending device only while call.devicePicked is false.
            if (!call.devicePicked) {
                call.deviceId = fromDevice;
            }
            boolean isVideoCall = false;
            // At status 1000, an sdp for a call not yet marked as video is scanned. Only the first
            // "a=group:BUNDLE" line decides, and if it mentions video the call becomes a video
            // call.
            if (call.getCallStatus() == 1000 && !call.isVideoCall() && signalingType.equals("sdp")) {
                final JSONObject jsonSdp = new JSONObject(signalingData);
                final String sdp = jsonSdp.getString("sdp");
                final String[] sdpLines = sdp.split("\r\n");
                for (int i = 0; i < sdpLines.length; ++i) {
                    final String sdpLine = sdpLines[i];
                    if (sdpLine != null && sdpLine.contains("a=group:BUNDLE")) {
                        if (sdpLine.contains("video")) {
                            isVideoCall = true;
                            call.setVideoCall(true);
                        }
                        break;
                    }
                }
            }
            final String key = callId + fromDevice;
            final int callStatus = call.getCallStatus();
            final JSONObject data = new JSONObject(signaling.second);
            if (signaling.first.equalsIgnoreCase("sdp")) {
                // For a call that has just switched to video, both description flags are cleared
                // and the media is reset before the sdp is applied.
                if (isVideoCall) {
                    call.remoteDescriptionSet = false;
                    call.localDescriptionSet = false;
                    call.mediaSession.release(false, false);
                    call.mediaSession.setRemoteSdp(call, data);
                    return;
                }
                if (call.isAppToPhoneCall()) {
                    call.mediaSession.setRemoteSdp(call, data);
                    return;
                }
                if (call.isPhoneToAppCall()) {
                    if (callStatus != 200 && callStatus != 1000) {
                        this.client.keepSignaling(key, signaling);
                        return;
                    }
                    call.mediaSession.setRemoteSdp(call, data);
                    return;
                } else {
                    // With devicePicked set, an sdp is applied only at status 200 or 1000, and only
                    // when it comes from the device stored in call.deviceId. Otherwise it is kept in
                    // client.signalings.
                    if (call.devicePicked) {
                        if (callStatus != 200 && callStatus != 1000) {
                            this.client.keepSignaling(key, signaling);
                            return;
                        }
                        if (call.deviceId == null || !call.deviceId.equals(fromDevice)) {
                            this.client.keepSignaling(key, signaling);
                            return;
                        }
                        call.mediaSession.setRemoteSdp(call, data);
                        return;
                    } else if (call.answered) {
                        call.mediaSession.setRemoteSdp(call, data);
                        return;
                    } else {
                        this.client.keepSignaling(key, signaling);
                        return;
                    }
                }
            } else {
                // Non-sdp packets are dropped at status 1000. At status 200 they are applied only
                // when both description flags are set, and otherwise they go to client.signalings.
                if (callStatus == 1000) {
                    return;
                }
                if (callStatus == 200 && call.remoteDescriptionSet && call.localDescriptionSet) {
                    call.mediaSession.addRemoteCandidate(data);
                    return;
                }
                this.client.keepSignaling(key, signaling);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
