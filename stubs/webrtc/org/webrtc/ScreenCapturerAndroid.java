// Stands in for the WebRTC Android library (org.webrtc).
package org.webrtc;

import android.content.Intent;
import android.media.projection.MediaProjection;

/** Captures the screen the permission result grants; stopping it does not call the projection callback. */
public class ScreenCapturerAndroid extends FrameCapturer {
    /**
     * Both arguments are ignored, and no projection is ever created.
     */
    public ScreenCapturerAndroid(Intent mediaProjectionPermissionResultData, MediaProjection.Callback mediaProjectionCallback) {
    }

    @Override
    public boolean isScreencast() {
        return true;
    }
}
