/*
 * Wraps WebRTC's ScreenCapturerAndroid in a local MilatroVideoTrack of type SCREEN, carrying no
 * audio and flagged as screen capture so publish reports "screen": true. The Intent must be the
 * data returned by the system screen-capture permission prompt.
 */
package com.milatro.video;

import android.app.Activity;
import android.content.Intent;

import org.webrtc.ScreenCapturerAndroid;

import unnamed.MediaProjectionStopCallback;

/**
 * Builds a screen-share track from the result of the MediaProjection permission request.
 */
public final class MilatroScreenCapture {
    public static MilatroVideoTrack createTrack(Activity activity, Intent permissionData, VideoDimensions dimensions) {
        MilatroVideoTrack track = new MilatroVideoTrack();
        track.markAsLocal();
        track.setScreenCapture(true);
        track.setTrackType(MilatroVideoTrack.TrackType.SCREEN);
        track.setAudioEnabled(false);
        // Capture size comes from dimensions; MediaProjectionStopCallback is handed to the
        // capturer as its stop callback.
        track.createScreenShare(activity, dimensions, new ScreenCapturerAndroid(permissionData, new MediaProjectionStopCallback()));
        return track;
    }
}
