// Stands in for the WebRTC Android library (org.webrtc).
package org.webrtc;

public class SurfaceTextureHelper {
    private SurfaceTextureHelper() {
    }

    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        // Starts no thread and makes no texture, unlike the library.
        return new SurfaceTextureHelper();
    }

    public void dispose() {
    }
}
