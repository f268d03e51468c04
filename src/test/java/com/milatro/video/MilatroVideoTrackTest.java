/*
 * Covers MilatroVideoTrack on its own: local media with and without video, screen capture,
 * snapshots, rendering on both view kinds, muting, camera switching, enable notifications sent to
 * the server, and which tracks dispose their capturer and source on release. media builds a track
 * from Options, marking it local first when asked. status records status-listener outcomes in
 * heard, and into completes a future with a snapshot so the test can wait on it with a timeout.
 */
package com.milatro.video;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

import com.milatro.ClientTestBase;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.listeners.CallbackListener;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.webrtc.RendererCommon;

import unnamed.MessageType;

public class MilatroVideoTrackTest extends ClientTestBase {

    /**
     * The local mark is set before createLocalMedia, so the track is already local while its media
     * are created.
     */
    private MilatroVideoTrack media(boolean local, boolean video) {
        MilatroVideoTrack.Options options = new MilatroVideoTrack.Options();
        options.audio(true);
        options.video(video);
        MilatroVideoTrack track = new MilatroVideoTrack();
        if (local) {
            track.markAsLocal();
        }
        track.createLocalMedia(RuntimeEnvironment.getApplication(), options);
        return track;
    }

    private StatusListener status(String name) {
        return new StatusListener() {
            @Override
            public void onSuccess() {
                heard.add(name + " ok");
            }

            @Override
            public void onError(MilatroError error) {
                heard.add(name + " " + error.getCode());
            }
        };
    }

    private static Bitmap snapshot(CompletableFuture<Bitmap> future) throws Exception {
        // Waits at most 5 s and throws TimeoutException if no snapshot arrives.
        return future.get(5, SECONDS);
    }

    private static CallbackListener<Bitmap> into(CompletableFuture<Bitmap> future) {
        // Only onSuccess is overridden, so an error never completes the future and the wait in
        // snapshot times out.
        return new CallbackListener<Bitmap>() {
            @Override
            public void onSuccess(Bitmap bitmap) {
                future.complete(bitmap);
            }
        };
    }

    @Test
    public void localMediaWithAndWithoutVideo() throws Exception {
        MilatroVideoTrack camera = media(true, true);
        assertEquals(1, camera.localStream.audioTracks.size());
        assertEquals(1, camera.localStream.videoTracks.size());
        CompletableFuture<Bitmap> shot = new CompletableFuture<>();
        camera.snapshotLocal(into(shot));
        // The local snapshot is 800 pixels wide, and the pending snapshot listener is cleared once
        // the snapshot is delivered.
        assertEquals(800, snapshot(shot).getWidth());
        assertNull(camera.factoryHolder.localSnapshotListener);
        camera.release();
        // Audio-only media have no video track and no capturer.
        MilatroVideoTrack audio = media(true, false);
        assertTrue(audio.localStream.videoTracks.isEmpty());
        assertNull(audio.videoCapturer);
    }

    @Test
    public void screenShareCapturesTheScreen() throws Exception {
        // Screen capture at 320x240 has no audio track, and its snapshot is 240 pixels high.
        MilatroVideoTrack screen = MilatroScreenCapture.createTrack(Robolectric.buildActivity(Activity.class).get(),
                new Intent(), new VideoDimensions(320, 240));
        assertTrue(screen.isScreenCapture());
        assertTrue(screen.localStream.audioTracks.isEmpty());
        CompletableFuture<Bitmap> shot = new CompletableFuture<>();
        screen.snapshotScreen(into(shot));
        assertEquals(240, snapshot(shot).getHeight());
        screen.release();
    }

    @Test
    public void rendersOnSurfaceAndTextureView() throws Exception {
        MilatroVideoTrack camera = media(true, true);
        RendererCommon.RendererEvents events = new RendererCommon.RendererEvents() {
            @Override
            public void onFirstFrameRendered() {
                heard.add("first");
            }

            @Override
            public void onFrameResolutionChanged(int width, int height, int rotation) {
                heard.add(width + "x" + height);
            }
        };
        // Both views are created before rendering starts. Each renderer reports its first frame
        // and then 800x480, so heard must hold two identical pairs in the order the renderers were
        // started.
        camera.getView(RuntimeEnvironment.getApplication());
        camera.getView2(RuntimeEnvironment.getApplication());
        camera.renderView(false, events);
        camera.renderView2(RendererCommon.ScalingType.SCALE_ASPECT_FILL, events);
        waitUntil(() -> heard.size() >= 4);
        assertEquals(List.of("first", "800x480"), heard.subList(0, 2));
        assertEquals(List.of("first", "800x480"), heard.subList(2, 4));
        camera.release();
    }

    @Test
    public void muteAndEnableVideoSwitchTheLocalTracks() {
        MilatroVideoTrack camera = media(true, true);
        // mute(true) disables the local audio track, and enableVideo(false) disables the local
        // video track.
        camera.mute(true);
        camera.enableVideo(false);
        assertFalse(camera.localAudioTrack.enabled() || camera.localVideoTrack.enabled());
        camera.release();
    }

    @Test
    public void switchCameraReportsToTheListener() {
        MilatroVideoTrack camera = media(true, true);
        // With no name, the switch goes to the next camera; front is accepted, while side fails
        // with -1. Each outcome is already in heard when the next line runs, with no waiting.
        camera.switchCamera(status("next"));
        camera.switchCamera(status("named"), "front");
        camera.switchCamera(status("unknown"), "side");
        assertEquals(List.of("next ok", "named ok", "unknown -1"), heard);
        camera.release();
    }

    @Test
    public void enableNotificationsGoToTheServer() throws Exception {
        connect("alice");
        // The track is wired by hand to the connected client, room and server track id, with no
        // media created.
        MilatroVideoTrack track = new MilatroVideoTrack();
        track.milatroClient = client;
        track.roomId = "r1";
        track.trackId = "s1";
        track.sendAudioEnableNotification(false, status("audio"));
        JSONObject audio = awaitPacket(MessageType.VIDEO_ROOM_ENABLE_DISABLE_AUDIO_VIDEO);
        // The packet carries the room, mediaType 1 for audio, the enable flag and serverTrackId;
        // the video notification uses mediaType 2.
        assertEquals("r1 1 false s1", audio.getString("roomId") + " " + audio.getInt("mediaType") + " "
                + audio.getBoolean("enable") + " " + audio.getString("serverTrackId"));
        reply(audio, "r", 0);
        track.sendVideoEnableNotification(true, status("video"));
        JSONObject video = awaitPacket(MessageType.VIDEO_ROOM_ENABLE_DISABLE_AUDIO_VIDEO);
        assertEquals(2, video.getInt("mediaType"));
        // 403 reaches the video listener as its error code, after the audio listener has reported
        // ok.
        reply(video, "r", 403);
        waitUntil(() -> heard.equals(List.of("audio ok", "video 403")));
    }

    @Test
    public void onlyLocalTracksDisposeCapturerAndSource() throws Exception {
        MilatroVideoTrack local = media(true, true);
        MilatroVideoTrack remote = media(false, true);
        // Releasing a local track clears its capturer and source. A remote track keeps both and
        // has a null audioSource.
        local.release();
        remote.release();
        assertNull(local.videoCapturer);
        assertNull(local.videoSource);
        assertNotNull(remote.videoCapturer);
        assertNotNull(remote.videoSource);
        assertNull(remote.audioSource);
        // The remote track leaves its camera capturing, so the test stops it directly.
        remote.videoCapturer.stopCapture();
    }
}
