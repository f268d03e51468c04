/*
 * Drives WebRTC for one MilatroCall, acting as both its peer connection observer and its SDP
 * observer. start builds the local stream and the peer connection, and setRemoteSdp applies the
 * remote description. WebRTC callbacks then carry the exchange on: a remote offer leads to
 * createAnswer, onCreateSuccess sets that answer locally, and the second onSetSuccess sends it
 * out. The answer field is the only thing that tells the two onSetSuccess calls apart. The peer
 * connection, the description flags and the camera ids live on the call, while
 * CameraHolder.capturer is shared by all sessions.
 */
package com.milatro.call;

import android.content.Context;

import com.milatro.MilatroClient;
import com.milatro.video.FactoryHolder;
import com.milatro.video.MilatroVideo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.Camera1Enumerator;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoSource;

import unnamed.ChatRequest;
import unnamed.IceServerConfig;
import unnamed.MediaConstraintsUtil;
import unnamed.MessageType;
import unnamed.RequestParams;

/**
 * The media of a 1:1 call (call.mediaSession): its peer connection, local audio and, for a video
 * call, the camera. The local answer and candidates go to the server with CALL_SDP_CANDIDATE.
 */
public final class CallMediaSession implements PeerConnection.Observer, SdpObserver {
    private final MilatroCall call;
    private AudioSource audioSource;
    private VideoSource videoSource;
    /**
     * The camera this session started; CameraHolder.capturer holds the latest started one.
     */
    private CameraVideoCapturer capturer;
    private SessionDescription remote;
    /**
     * The local answer while it is being set.
     */
    private SessionDescription answer;

    CallMediaSession(MilatroCall call) {
        this.call = call;
    }

    /**
     * Creates the peer connection with local audio, and the camera for a video call; does nothing
     * while one exists.
     */
    public void start() {
        // Repeated starts, such as from answer and then from setRemoteSdp, reuse the existing
        // connection and stream.
        if (call.peerConnection != null) {
            return;
        }
        Context context = call.client.context;
        // getInstance supplies the holder that guards createPeerConnection; factory and eglContext
        // are then read from static fields.
        FactoryHolder holder = FactoryHolder.getInstance(context);
        PeerConnectionFactory factory = FactoryHolder.factory;
        // The stream and track ids include callId, so each call gets distinct ids.
        MediaStream stream = factory.createLocalMediaStream("ARDAMS" + call.callId);
        audioSource = factory.createAudioSource(new MediaConstraints());
        stream.addTrack(factory.createAudioTrack("ARDAMSa0" + call.callId, audioSource));
        if (call.isVideoCall()) {
            // A video source kept from an earlier release without releaseCamera is reused, and the
            // camera is not opened again.
            if (videoSource == null) {
                // The front camera is the primary one, another camera the secondary one.
                CameraEnumerator cameras = Camera2Enumerator.isSupported(context)
                        ? new Camera2Enumerator(context) : new Camera1Enumerator(true);
                // The first front-facing name becomes primary and the first other name becomes
                // secondary, unless the call already has them. With names 0 (back) and 1 (front),
                // 0 is secondary and 1 is primary. Once primary is set, a second front camera
                // counts as other.
                for (String name : cameras.getDeviceNames()) {
                    if (cameras.isFrontFacing(name) && call.primaryCameraId == null) {
                        call.primaryCameraId = name;
                    } else if (call.secondaryCameraId == null) {
                        call.secondaryCameraId = name;
                    }
                }
                // Without a front camera, capture starts on the secondary camera.
                capturer = cameras.createCapturer(
                        call.primaryCameraId != null ? call.primaryCameraId : call.secondaryCameraId, null);
                videoSource = factory.createVideoSource(false);
                // Frames are captured on a CaptureThread helper that shares FactoryHolder's EGL
                // context, and they are delivered to the video source's observer.
                capturer.initialize(SurfaceTextureHelper.create("CaptureThread", FactoryHolder.eglContext),
                        context, videoSource.getCapturerObserver());
                // Requests 800 by 480 pixels at 30 frames per second.
                capturer.startCapture(800, 480, 30);
                // The holder now points at this camera, replacing any earlier session's camera.
                CameraHolder.capturer = capturer;
            }
            stream.addTrack(factory.createVideoTrack("ARDAMSv0" + call.callId, videoSource));
        }
        // The ICE servers are copied from MilatroVideo.iceServers when start runs, so later
        // changes there do not reach this connection.
        List<PeerConnection.IceServer> servers = new ArrayList<>();
        for (IceServerConfig server : MilatroVideo.iceServers) {
            servers.add(new PeerConnection.IceServer(server.url, server.username, server.password));
        }
        PeerConnection.RTCConfiguration config = new PeerConnection.RTCConfiguration(servers);
        // addStream below works only under Plan B semantics.
        config.sdpSemantics = PeerConnection.SdpSemantics.PLAN_B;
        synchronized (holder) {
            // This session is the observer, so candidates and SDP results come back to the
            // callbacks below.
            call.peerConnection = factory.createPeerConnection(config, this);
        }
        call.peerConnection.addStream(stream);
    }

    /**
     * Closes the peer connection and its local stream; releaseCamera also stops this session's
     * camera. The callers' second flag is not read.
     */
    public void release(boolean releaseCamera, boolean notify) {
        // audioSource is disposed only together with a connection, because start creates the two
        // together.
        if (call.peerConnection != null) {
            call.peerConnection.dispose();
            call.peerConnection = null;
            audioSource.dispose();
        }
        // Without releaseCamera, the video source and camera stay, so a later start reuses them.
        if (releaseCamera && videoSource != null) {
            capturer.dispose();
            // The holder is cleared only if no later session has replaced it, so another call's
            // camera stays reachable.
            if (CameraHolder.capturer == capturer) {
                CameraHolder.capturer = null;
            }
            videoSource.dispose();
            videoSource = null;
        }
    }

    /**
     * Sets the remote sdp {type, sdp}, starting the media if needed; an offer is answered.
     */
    public void setRemoteSdp(MilatroCall call, JSONObject sdp) {
        // Starting here covers remote sdp that arrives before answer has started the media.
        start();
        remote = new SessionDescription(SessionDescription.Type.fromCanonicalForm(sdp.optString("type")),
                sdp.optString("sdp"));
        // Completion arrives in onSetSuccess, which treats it as the remote set because answer is
        // null at that point.
        call.peerConnection.setRemoteDescription(this, remote);
    }

    /**
     * Adds a remote candidate {sdpMid, sdpMLineIndex, candidate}.
     */
    public void addRemoteCandidate(JSONObject candidate) {
        // A missing sdpMLineIndex becomes 0, and missing strings become empty.
        call.peerConnection.addIceCandidate(new IceCandidate(candidate.optString("sdpMid"),
                candidate.optInt("sdpMLineIndex"), candidate.optString("candidate")));
    }

    private void send(String type, Map<String, Object> data) {
        ChatRequest request = new ChatRequest(MessageType.CALL_SDP_CANDIDATE);
        // Each packet gets a fresh request id with no listener registered for it.
        RequestParams.put(MilatroClient.nextRequestId(), request, "requestId", "callId", call.callId);
        request.put("type", type);
        request.put("data", new JSONObject(data));
        if (call.client.messageSender != null) {
            call.client.messageSender.send(request);
        }
    }

    @Override
    public void onCreateSuccess(SessionDescription description) {
        // The answer is stored before setLocalDescription, so the next onSetSuccess knows the
        // local set has finished.
        answer = description;
        call.peerConnection.setLocalDescription(this, description);
    }

    @Override
    public void onSetSuccess() {
        // Once the local answer is set, this marks it, sends {type, sdp} as type sdp, and clears
        // answer so the next success counts as remote.
        if (answer != null) {
            call.localDescriptionSet = true;
            send("sdp", Map.of("type", answer.type.canonicalForm(), "sdp", answer.description));
            answer = null;
            return;
        }
        // Otherwise the remote description has just been set.
        call.remoteDescriptionSet = true;
        // Only a remote offer is answered; a remote answer ends the exchange here.
        if (remote.type == SessionDescription.Type.OFFER) {
            MediaConstraints constraints = new MediaConstraints();
            MediaConstraintsUtil.addKeyValue("OfferToReceiveAudio", "true", constraints.mandatory);
            // Video is requested only for a video call; an audio call sends false.
            MediaConstraintsUtil.addKeyValue("OfferToReceiveVideo", String.valueOf(call.isVideoCall()),
                    constraints.mandatory);
            call.peerConnection.createAnswer(this, constraints);
        }
    }

    @Override
    public void onCreateFailure(String error) {
    }

    @Override
    public void onSetFailure(String error) {
    }

    @Override
    public void onIceCandidate(IceCandidate candidate) {
        // Each local candidate goes out as soon as WebRTC reports it, as type candidate with its
        // mid, line index and sdp.
        send("candidate", Map.of("sdpMid", candidate.sdpMid, "sdpMLineIndex", candidate.sdpMLineIndex,
                "candidate", candidate.sdp));
    }

    @Override
    public void onIceConnectionChange(PeerConnection.IceConnectionState state) {
    }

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
    public void onAddStream(MediaStream stream) {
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
