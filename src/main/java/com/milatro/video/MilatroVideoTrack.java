/*
 * Wraps one media track of a video room. It builds local camera, microphone or screen media, opens
 * a WebRTC peer connection that offers to publish or subscribe, renders video into a surface or
 * texture view, and sends enable/disable notices to the server. Media creation (createLocalMedia
 * or createScreenShare) has to come before publish, which adds localStream to the connection;
 * subscribe only creates the connection. Remote ICE candidates pass through addIceCandidate and
 * wait in pendingCandidates until remoteDescriptionReady and peerReady are both true. Renderers,
 * sources and the connection use the static factory and EGL context of FactoryHolder, and release
 * tears them down.
 */
package com.milatro.video;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;

import com.milatro.MilatroClient;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.listeners.CallbackListener;

import java.util.LinkedList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.Camera1Enumerator;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.RendererCommon;
import org.webrtc.ScreenCapturerAndroid;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

import unnamed.ChatRequest;
import unnamed.MessageSender;
import unnamed.IceCandidate2;
import unnamed.IceServerConfig;
import unnamed.OfferSdpObserver;
import unnamed.ScreenCapturerObserver;
import unnamed.MessageType;
import unnamed.MediaConstraintsUtil;
import unnamed.RequestRegistry;

public class MilatroVideoTrack {

    /**
     * Read by createConnection to set OfferToReceiveAudio; the setter changes only this flag, not
     * the local audio track.
     */
    public boolean audioEnabled = true;
    /**
     * Together with videoEnabled, decides OfferToReceiveVideo in createConnection: video is
     * offered when either is true.
     */
    public boolean screenCapture = false;
    public boolean videoEnabled = true;
    public boolean extraFlag = false;
    // Remote ICE candidates waiting until the connection is ready to take them
    public LinkedBlockingQueue<IceCandidate2> pendingCandidates = new LinkedBlockingQueue<>();
    /**
     * Its messageSender carries the audio and video enable notifications; it must be set before
     * those are sent.
     */
    public MilatroClient milatroClient;
    public Listener listener;
    public FactoryHolder factoryHolder;
    /**
     * Filled by createLocalMedia or createScreenShare; for a non-local track, renderView reads its
     * first video track instead of localVideoTrack.
     */
    public MediaStream localStream;
    public AudioTrack localAudioTrack;
    public VideoTrack localVideoTrack;
    /**
     * Set only through markAsLocal; it picks the localVideoTrack branch in renderView and
     * renderView2, and it lets release dispose the capturer, video source and capture thread.
     */
    public boolean local;
    /**
     * Both this and peerReady must be true before addIceCandidate hands candidates to
     * peerConnection instead of queueing them.
     */
    public boolean remoteDescriptionReady;
    public boolean peerReady;
    public PeerConnection peerConnection;
    public String accessToken;
    public String sessionId;
    // Local id: the key room.tracks holds the track under once published or subscribed, sent to the
    // server and carried back as localTrackId
    public final String localId = UUID.randomUUID().toString();
    /**
     * Sent as serverTrackId in both enable notifications and returned by getId.
     */
    public String trackId;
    public String userId;
    public String roomId;
    public SurfaceViewRenderer surfaceRenderer;
    public TextureViewRenderer textureRenderer;
    /**
     * Defaults to CAMERA until setTrackType changes it.
     */
    public TrackType trackType = TrackType.CAMERA;
    public AudioSource audioSource;
    public VideoSource videoSource;
    public VideoCapturer videoCapturer;
    public SurfaceTextureHelper surfaceTextureHelper;

    /**
     * Builds the peer connection from MilatroVideo.iceServers and starts an offer. A publisher
     * first attaches localStream so the offer carries its tracks. For that case, createLocalMedia
     * or createScreenShare is expected to have run first.
     */
    public final void createConnection(Context context, boolean publisher) {
        // Each configured ICE server becomes a PeerConnection.IceServer with its url, username and
        // password; an empty list gives a connection with no STUN or TURN servers.
        List<PeerConnection.IceServer> servers = new LinkedList<>();
        for (IceServerConfig iceServer : MilatroVideo.iceServers) {
            PeerConnection.IceServer server = new PeerConnection.IceServer(iceServer.url, iceServer.username, iceServer.password);
            servers.add(server);
        }
        PeerConnection.RTCConfiguration rtcConfig = new PeerConnection.RTCConfiguration(servers);
        // Bundling is balanced, RTP and RTCP must share one port, candidates keep being gathered
        // after the first round, and TCP candidates are not gathered.
        rtcConfig.bundlePolicy = PeerConnection.BundlePolicy.BALANCED;
        rtcConfig.rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE;
        rtcConfig.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY;
        rtcConfig.tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.DISABLED;
        // Plan B semantics is what lets addStream below attach a whole MediaStream; under Unified
        // Plan, addStream is not supported.
        rtcConfig.sdpSemantics = PeerConnection.SdpSemantics.PLAN_B;
        this.factoryHolder = FactoryHolder.getInstance(context);
        PeerConnectionObserver observer = new PeerConnectionObserver(this);
        // Creation holds the lock on the holder, so it does not overlap other code that locks the
        // same holder while using the static factory.
        synchronized (this.factoryHolder) {
            this.peerConnection = FactoryHolder.factory.createPeerConnection(rtcConfig, observer);
        }
        // Only a publisher attaches media; a subscriber adds nothing and only receives.
        if (publisher) {
            this.peerConnection.addStream(this.localStream);
        }
        MediaConstraints sdpMediaConstraints = new MediaConstraints();
        if (this.audioEnabled) {
            MediaConstraintsUtil.addKeyValue("OfferToReceiveAudio", "true", sdpMediaConstraints.mandatory);
        } else {
            MediaConstraintsUtil.addKeyValue("OfferToReceiveAudio", "false", sdpMediaConstraints.mandatory);
        }
        // Example: audioEnabled false, videoEnabled false and screenCapture true give
        // OfferToReceiveAudio false and OfferToReceiveVideo true.
        if (this.videoEnabled || this.screenCapture) {
            MediaConstraintsUtil.addKeyValue("OfferToReceiveVideo", "true", sdpMediaConstraints.mandatory);
        } else {
            MediaConstraintsUtil.addKeyValue("OfferToReceiveVideo", "false", sdpMediaConstraints.mandatory);
        }
        // The offer is produced asynchronously, and OfferSdpObserver receives the result together
        // with this track.
        this.peerConnection.createOffer(new OfferSdpObserver(this, true), sdpMediaConstraints);
    }

    public String getId() {
        return this.trackId;
    }

    public boolean audioEnabled() {
        return this.audioEnabled;
    }

    public final void setAudioEnabled(boolean enabled) {
        this.audioEnabled = enabled;
    }

    public boolean videoEnabled() {
        return this.videoEnabled;
    }

    public final void setVideoEnabled(boolean enabled) {
        this.videoEnabled = enabled;
    }

    public boolean isScreenCapture() {
        return this.screenCapture;
    }

    public final void setScreenCapture(boolean enabled) {
        this.screenCapture = enabled;
    }

    public String getUserId() {
        return this.userId;
    }

    public String getRoomId() {
        return this.roomId;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public boolean isLocal() {
        return this.local;
    }

    public TrackType getTrackType() {
        return this.trackType;
    }

    public final void setTrackType(TrackType type) {
        this.trackType = type;
    }

    /**
     * Creates localStream with an optional audio track and an optional camera track; with no usable
     * camera the stream keeps only its audio. The sources, capturer and capture thread are kept in
     * fields so release() can dispose them.
     */
    public final void createLocalMedia(Context context, Options options) {
        // The holder's static factory and EGL context are used below, so the instance is fetched
        // first.
        factoryHolder = FactoryHolder.getInstance(context);
        final MediaConstraints audioMediaConstraints = new MediaConstraints();
        // Echo cancellation, gain control, high-pass filtering and noise suppression are all
        // required, and audio mirroring is turned off.
        MediaConstraintsUtil.addKeyValue("googEchoCancellation", "true", audioMediaConstraints.mandatory);
        MediaConstraintsUtil.addKeyValue("googExperimentalEchoCancellation", "true", audioMediaConstraints.mandatory);
        MediaConstraintsUtil.addKeyValue("googAutoGainControl", "true", audioMediaConstraints.mandatory);
        MediaConstraintsUtil.addKeyValue("googExperimentalAutoGainControl", "true", audioMediaConstraints.mandatory);
        MediaConstraintsUtil.addKeyValue("googHighpassFilter", "true", audioMediaConstraints.mandatory);
        MediaConstraintsUtil.addKeyValue("googNoiseSuppression", "true", audioMediaConstraints.mandatory);
        MediaConstraintsUtil.addKeyValue("googExperimentalNoiseSuppression", "true", audioMediaConstraints.mandatory);
        MediaConstraintsUtil.addKeyValue("googAudioMirroring", "false", audioMediaConstraints.mandatory);

        // The millisecond suffix gives streams and tracks created at different times distinct ids.
        localStream = FactoryHolder.factory.createLocalMediaStream("ARDAMS" + System.currentTimeMillis());
        if (options.audioEnabled()) {
            AudioSource audioSource = FactoryHolder.factory.createAudioSource(audioMediaConstraints);
            AudioTrack localAudioTrack =
                    FactoryHolder.factory.createAudioTrack("ARDAMSa0" + System.currentTimeMillis(), audioSource);
            this.audioSource = audioSource;
            this.localAudioTrack = localAudioTrack;
            localStream.addTrack(localAudioTrack);
        }

        if (options.videoEnabled()) {
            // Prefer a front-facing camera, fall back to any other one
            VideoCapturer videoCapturer = null;
            // Camera2 is used when the device supports it; otherwise the legacy Camera1 API,
            // capturing to textures.
            if (Camera2Enumerator.isSupported(context.getApplicationContext())) {
                Camera2Enumerator enumerator = new Camera2Enumerator(context.getApplicationContext());
                String[] deviceNames = enumerator.getDeviceNames();
                for (String deviceName : deviceNames) {
                    if (enumerator.isFrontFacing(deviceName)) {
                        videoCapturer = enumerator.createCapturer(deviceName, null);

                        // createCapturer can return null, so the search moves on to the next front
                        // camera instead of stopping.
                        if (videoCapturer != null) {
                            break;
                        }
                    }
                }
                // A second pass over the same names, for back or external cameras, runs only when
                // no front camera gave a capturer.
                if (videoCapturer == null) {
                    for (String deviceName : deviceNames) {
                        if (!enumerator.isFrontFacing(deviceName)) {
                            videoCapturer = enumerator.createCapturer(deviceName, null);

                            if (videoCapturer != null) {
                                break;
                            }
                        }
                    }
                }
            } else {
                Camera1Enumerator enumerator = new Camera1Enumerator(true);
                String[] deviceNames = enumerator.getDeviceNames();
                for (String deviceName : deviceNames) {
                    if (enumerator.isFrontFacing(deviceName)) {
                        videoCapturer = enumerator.createCapturer(deviceName, null);

                        if (videoCapturer != null) {
                            break;
                        }
                    }
                }
                if (videoCapturer == null) {
                    for (String deviceName : deviceNames) {
                        if (!enumerator.isFrontFacing(deviceName)) {
                            videoCapturer = enumerator.createCapturer(deviceName, null);

                            if (videoCapturer != null) {
                                break;
                            }
                        }
                    }
                }
            }
            // With no camera at all, the audio track (if any) is already in localStream and no
            // video field is set.
            if (videoCapturer == null) {
                return;
            }

            // The helper owns a capture thread bound to FactoryHolder.eglContext, the same context
            // the renderers are initialised with.
            SurfaceTextureHelper surfaceTextureHelper = SurfaceTextureHelper.create(
                    "CaptureThread", FactoryHolder.eglContext);
            VideoSource videoSource = FactoryHolder.factory.createVideoSource(
                    videoCapturer.isScreencast());
            // The default is 800x480 unless options carry dimensions; for example, dimensions of
            // 1280x720 start capture at 1280x720 and 30 frames per second.
            int w = 800;
            int h = 480;
            if (options.getVideoDimensions() != null) {
                w = options.getVideoDimensions().width;
                h = options.getVideoDimensions().height;
            }
            // The capturer must be initialised with the helper and an observer before
            // startCapture; CapturerObserver is built with factoryHolder and videoSource.
            videoCapturer.initialize(surfaceTextureHelper, context,
                    new CapturerObserver(factoryHolder, videoSource));
            videoCapturer.startCapture(w,h,30);
            VideoTrack localVideoTrack = FactoryHolder.factory.createVideoTrack("ARDAMSv0" + System.currentTimeMillis(), videoSource);

            // These are stored only after capture has started, so release finds them set only for
            // a camera that got this far.
            this.videoSource = videoSource;
            this.videoCapturer = videoCapturer;
            this.surfaceTextureHelper = surfaceTextureHelper;
            this.localVideoTrack = localVideoTrack;
            localStream.addTrack(localVideoTrack);
        }
    }

    /**
     * Disposes the peer connection first, then the renderers, then the sources. The audio source
     * is disposed for any track; the capturer, video source and capture thread only for local
     * tracks. Each field is nulled, so a second call does nothing.
     */
    public void release() {
        if (peerConnection != null) {
            peerConnection.dispose();
            peerConnection = null;
        }
        if (surfaceRenderer != null) {
            surfaceRenderer.release();
            surfaceRenderer = null;
        }
        if (textureRenderer != null) {
            textureRenderer.release();
            textureRenderer = null;
        }
        // The audio source does not depend on local, so any track that created one disposes it
        // here.
        if (audioSource != null) {
            audioSource.dispose();
            audioSource = null;
        }
        if (local) {
            if (videoCapturer != null) {
                // An interrupt while stopping capture is rethrown unchecked, and the disposal
                // steps after it do not run.
                try {
                    videoCapturer.stopCapture();
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                videoCapturer.dispose();
                videoCapturer = null;
            }
            if (videoSource != null) {
                videoSource.dispose();
                videoSource = null;
            }
            if (surfaceTextureHelper != null) {
                surfaceTextureHelper.dispose();
                surfaceTextureHelper = null;
            }
        }
    }

    /**
     * Creates the surface renderer lazily and returns the same instance until release clears it;
     * renderView needs this to have run first.
     */
    public SurfaceViewRenderer getView(Context context) {
        if (this.surfaceRenderer == null) {
            this.surfaceRenderer = new SurfaceViewRenderer(context);
        }
        return this.surfaceRenderer;
    }

    /**
     * Creates the texture renderer lazily in the same way; renderView2 needs this to have run
     * first.
     */
    public TextureViewRenderer getView2(Context context) {
        if (this.textureRenderer == null) {
            this.textureRenderer = new TextureViewRenderer(context);
        }
        return this.textureRenderer;
    }

    /**
     * Defaults to aspect-fit scaling with no renderer events.
     */
    public void renderView(boolean isOverlay) {
        this.renderView(isOverlay, RendererCommon.ScalingType.SCALE_ASPECT_FIT, null);
    }

    public void renderView(boolean isOverlay, RendererCommon.RendererEvents eventsListener) {
        this.renderView(isOverlay, RendererCommon.ScalingType.SCALE_ASPECT_FIT, eventsListener);
    }

    public void renderView(boolean isOverlay, RendererCommon.ScalingType scalingType) {
        this.renderView(isOverlay, scalingType, null);
    }

    /**
     * The local branch draws localVideoTrack, which createLocalMedia or createScreenShare must
     * have set; any other track draws the first video track of localStream.
     */
    public void renderView(boolean isOverlay, RendererCommon.ScalingType scalingType, RendererCommon.RendererEvents eventsListener) {
        if (local) {
            VideoTrack videoTrack = localVideoTrack;
            SurfaceViewRenderer renderer = this.surfaceRenderer;
            // Releasing before init lets the same renderer be initialised again when renderView is
            // called more than once.
            renderer.release();
            renderer.setEnableHardwareScaler(true);
            renderer.init(FactoryHolder.eglContext, eventsListener);
            // A null scaling type keeps the renderer's current scaling; each of the three known
            // types is passed through unchanged.
            if (scalingType != null) {
                switch (scalingType) {
                    case SCALE_ASPECT_FIT:
                        renderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
                        break;
                    case SCALE_ASPECT_FILL:
                        renderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
                        break;
                    case SCALE_ASPECT_BALANCED:
                        renderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_BALANCED);
                        break;
                    default:
                        break;
                }
            }
            // True places this surface above another SurfaceView in the same window, as for a
            // small preview over a full-screen view.
            renderer.setZOrderMediaOverlay(isOverlay);
            videoTrack.addSink(renderer);
        } else {
            // A missing stream, or one with no video tracks such as an audio-only stream, returns
            // before the renderer is touched.
            if (localStream == null || localStream.videoTracks == null || localStream.videoTracks.size() <= 0) {
                return;
            }
            VideoTrack videoTrack = localStream.videoTracks.get(0);
            SurfaceViewRenderer renderer = this.surfaceRenderer;
            renderer.release();
            renderer.setEnableHardwareScaler(true);
            renderer.init(FactoryHolder.eglContext, eventsListener);
            if (scalingType != null) {
                switch (scalingType) {
                    case SCALE_ASPECT_FIT:
                        renderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
                        break;
                    case SCALE_ASPECT_FILL:
                        renderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
                        break;
                    case SCALE_ASPECT_BALANCED:
                        renderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_BALANCED);
                        break;
                    default:
                        break;
                }
            }
            renderer.setZOrderMediaOverlay(isOverlay);
            videoTrack.addSink(renderer);
        }
    }

    public void renderView2() {
        this.renderView2(RendererCommon.ScalingType.SCALE_ASPECT_FIT, null);
    }

    public void renderView2(RendererCommon.RendererEvents eventsListener) {
        this.renderView2(RendererCommon.ScalingType.SCALE_ASPECT_FIT, eventsListener);
    }

    public void renderView2(RendererCommon.ScalingType scalingType) {
        this.renderView2(scalingType, null);
    }

    /**
     * Follows the same steps as renderView, but for the texture renderer and without a z-order
     * setting.
     */
    public void renderView2(RendererCommon.ScalingType scalingType, RendererCommon.RendererEvents eventsListener) {
        if (local) {
            VideoTrack videoTrack = localVideoTrack;
            TextureViewRenderer renderer = this.textureRenderer;
            renderer.release();
            renderer.setEnableHardwareScaler(true);
            renderer.init(FactoryHolder.eglContext, eventsListener);
            if (scalingType != null) {
                switch (scalingType) {
                    case SCALE_ASPECT_FIT:
                        renderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
                        break;
                    case SCALE_ASPECT_FILL:
                        renderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
                        break;
                    case SCALE_ASPECT_BALANCED:
                        renderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_BALANCED);
                        break;
                    default:
                        break;
                }
            }
            videoTrack.addSink(renderer);
        } else {
            if (localStream == null || localStream.videoTracks == null || localStream.videoTracks.size() <= 0) {
                return;
            }
            VideoTrack videoTrack = localStream.videoTracks.get(0);
            TextureViewRenderer renderer = this.textureRenderer;
            renderer.release();
            renderer.setEnableHardwareScaler(true);
            renderer.init(FactoryHolder.eglContext, eventsListener);
            if (scalingType != null) {
                switch (scalingType) {
                    case SCALE_ASPECT_FIT:
                        renderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
                        break;
                    case SCALE_ASPECT_FILL:
                        renderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
                        break;
                    case SCALE_ASPECT_BALANCED:
                        renderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_BALANCED);
                        break;
                    default:
                        break;
                }
            }
            videoTrack.addSink(renderer);
        }
    }

    /**
     * mute(true) disables the local audio track, so it sends silence; nothing is sent to the
     * server, and nothing happens before an audio track exists.
     */
    public void mute(boolean mute) {
        if (localAudioTrack != null) {
            localAudioTrack.setEnabled(!mute);
        }
    }

    /**
     * Disables or re-enables the local video track; it does nothing before a video track exists.
     */
    public void enableVideo(boolean enable) {
        if (localVideoTrack != null) {
            localVideoTrack.setEnabled(enable);
        }
    }

    /**
     * Only camera capturers can switch; with a screen capturer or no capturer, nothing happens and
     * the callback is never called.
     */
    public void switchCamera(StatusListener callback) {
        if (videoCapturer != null && videoCapturer instanceof CameraVideoCapturer) {
            ((CameraVideoCapturer) videoCapturer).switchCamera(new SwitchCameraHandler(callback));
        }
    }

    /**
     * Sends the audio enable state for trackId to the server under a fresh request id.
     */
    public void sendAudioEnableNotification(boolean enable, StatusListener listener) {
        int requestId;
        // The seed is incremented under RequestRegistry.listenerLock so two requests never get the
        // same id; a seed of 0 gives the next request id 1.
        synchronized (RequestRegistry.listenerLock) {
            requestId = ++RequestRegistry.requestIdSeed;
        }
        if (listener != null) {
            // The listener is stored under the same id that goes out as requestId; a null listener
            // registers nothing.
            RequestRegistry.listeners.put(requestId, listener);
        }
        // Media type 1 is audio
        ChatRequest request = new ChatRequest(MessageType.VIDEO_ROOM_ENABLE_DISABLE_AUDIO_VIDEO);
        request.put("requestId", requestId);
        request.put("roomId", roomId);
        request.put("mediaType", MediaType.AUDIO.getValue());
        request.put("enable", enable);
        request.put("serverTrackId", trackId);
        // Nothing is sent when milatroClient has no messageSender.
        MessageSender sender = milatroClient.messageSender;
        if (sender != null) {
            sender.send(request);
        }
    }

    /**
     * Builds the same request as sendAudioEnableNotification, but with mediaType VIDEO.
     */
    public void sendVideoEnableNotification(boolean enable, StatusListener listener) {
        int requestId;
        synchronized (RequestRegistry.listenerLock) {
            requestId = ++RequestRegistry.requestIdSeed;
        }
        if (listener != null) {
            RequestRegistry.listeners.put(requestId, listener);
        }
        // Media type 2 is video
        ChatRequest request = new ChatRequest(MessageType.VIDEO_ROOM_ENABLE_DISABLE_AUDIO_VIDEO);
        request.put("requestId", requestId);
        request.put("roomId", roomId);
        request.put("mediaType", MediaType.VIDEO.getValue());
        request.put("enable", enable);
        request.put("serverTrackId", trackId);
        MessageSender sender = milatroClient.messageSender;
        if (sender != null) {
            sender.send(request);
        }
    }

    /**
     * Switches to the named camera; as with the other overload, only a CameraVideoCapturer reacts.
     */
    public void switchCamera(StatusListener callback, String cameraName) {
        if (videoCapturer != null && videoCapturer instanceof CameraVideoCapturer) {
            ((CameraVideoCapturer) videoCapturer).switchCamera(new SwitchCameraWithNameHandler(callback), cameraName);
        }
    }

    /**
     * Local media must have been created first, since the publisher path adds localStream to the
     * connection.
     */
    public void publish(Context context) {
        createConnection(context, true);
    }

    public void subscribe(Context context) {
        createConnection(context, false);
    }

    /**
     * The method is synchronized, so queueing and draining do not interleave between threads; the
     * inner blocks re-enter the same lock.
     */
    public final synchronized void addIceCandidate(IceCandidate2 candidate) {
        if (remoteDescriptionReady && peerReady) {
            // Queued candidates are applied in arrival order before the new one: with A and B
            // queued, a call with C adds A, B, then C.
            while (!pendingCandidates.isEmpty()) {
                IceCandidate2 remoteCandidate = pendingCandidates.poll();
                synchronized (this) {
                    peerConnection.addIceCandidate(new org.webrtc.IceCandidate(remoteCandidate.sdpMid, remoteCandidate.sdpMLineIndex, remoteCandidate.sdp));
                }
            }
            synchronized (this) {
                peerConnection.addIceCandidate(new org.webrtc.IceCandidate(candidate.sdpMid, candidate.sdpMLineIndex, candidate.sdp));
            }
        } else {
            // Until both flags are set, the candidate waits; the queue is drained only by a later
            // call that finds both flags true.
            pendingCandidates.add(candidate);
        }
    }

    /**
     * Only stores the listener on factoryHolder; nothing happens before createConnection,
     * createLocalMedia or createScreenShare has set the holder.
     */
    public void snapshotLocal(CallbackListener<Bitmap> listener) {
        if (factoryHolder != null) {
            factoryHolder.localSnapshotListener = listener;
        }
    }

    public void snapshotScreen(CallbackListener<Bitmap> listener) {
        if (factoryHolder != null) {
            factoryHolder.screenSnapshotListener = listener;
        }
    }

    /**
     * Marks a published track so that renderView shows localVideoTrack and release disposes the
     * capture objects.
     */
    public final void markAsLocal() {
        this.local = true;
    }

    /**
     * Builds a video-only localStream from the given screen capturer at the given size and 30 fps;
     * no audio track is added, so audioSource is left as it was.
     */
    public final void createScreenShare(Activity activity, VideoDimensions dimensions, ScreenCapturerAndroid screenCapturer) {
        factoryHolder = FactoryHolder.getInstance(activity);
        MediaStream localMediaStream = FactoryHolder.factory.createLocalMediaStream("ARDAMS" + System.currentTimeMillis());
        this.localStream = localMediaStream;
        SurfaceTextureHelper surfaceTextureHelper = SurfaceTextureHelper.create("CaptureScreenThread", FactoryHolder.eglContext);
        VideoSource videoSource = FactoryHolder.factory.createVideoSource(screenCapturer.isScreencast());
        // The capturer must be initialised with the helper and the observer before startCapture.
        screenCapturer.initialize(surfaceTextureHelper, activity,
                new ScreenCapturerObserver(factoryHolder, videoSource));
        screenCapturer.startCapture(dimensions.width, dimensions.height, 30);
        VideoTrack localVideoTrack = FactoryHolder.factory.createVideoTrack("ARDAMSv0" + System.currentTimeMillis(), videoSource);

        this.videoSource = videoSource;
        this.videoCapturer = screenCapturer;
        this.surfaceTextureHelper = surfaceTextureHelper;
        this.localVideoTrack = localVideoTrack;
        localMediaStream.addTrack(localVideoTrack);
    }

    public enum TrackType {
        CAMERA((short) 0),
        SCREEN((short) 1),
        PLAYER((short) 2);

        private final short value;

        TrackType(int value) {
            this.value = (short) value;
        }

        public short getValue() {
            return value;
        }
    }

    public enum MediaType {
        AUDIO((short) 1),
        VIDEO((short) 2);

        private final short value;

        MediaType(int value) {
            this.value = (short) value;
        }

        /**
         * Maps a numeric media type back to the enum: 2 gives VIDEO, while 1 or any other value,
         * such as 0 or 5, gives AUDIO.
         */
        public static MediaType getType(int result) {
            switch (result) {
                case 2:
                    return VIDEO;
                case 1:
                default:
                    return AUDIO;
            }
        }

        public short getValue() {
            return value;
        }
    }

    public enum MediaState {
        CONNECTED((short) 0),
        DISCONNECTED((short) 1);

        private final short value;

        MediaState(int value) {
            this.value = (short) value;
        }

        public short getValue() {
            return value;
        }
    }

    /**
     * Holds the choices for createLocalMedia, which reads audio, video and the dimensions; it does
     * not read the screen flag. All flags start false and the dimensions start null.
     */
    public static class Options {
        private boolean audio;
        private boolean screen;
        private boolean video;
        private VideoDimensions videoDimensions;

        public boolean audioEnabled() {
            return this.audio;
        }

        public void audio(boolean audio) {
            this.audio = audio;
        }

        public boolean videoEnabled() {
            return this.video;
        }

        public void video(boolean video) {
            this.video = video;
        }

        public boolean isScreenCapture() {
            return this.screen;
        }

        public void screen(boolean screen) {
            this.screen = screen;
        }

        public VideoDimensions getVideoDimensions() {
            return this.videoDimensions;
        }

        public void videoDimensions(VideoDimensions videoDimensions) {
            this.videoDimensions = videoDimensions;
        }
    }

    public interface Listener {
        void onMediaAvailable();

        void onMediaStateChange(MediaState mediaState);
    }
}
