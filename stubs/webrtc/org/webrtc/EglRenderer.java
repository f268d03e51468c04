// Stands in for the WebRTC Android library (org.webrtc).
package org.webrtc;

import android.graphics.SurfaceTexture;

/** Draws nothing: it only takes the calls a renderer makes. */
public class EglRenderer implements VideoSink {
    public EglRenderer(String name) {
    }

    public void init(EglBase.Context sharedContext, int[] configAttributes, RendererCommon.GlDrawer drawer) {
    }

    public void createEglSurface(SurfaceTexture surfaceTexture) {
    }

    public void releaseEglSurface(Runnable completionCallback) {
        // Runs the callback at once on the caller's thread, not on a render thread as in the
        // library.
        completionCallback.run();
    }

    public void release() {
    }

    public void setLayoutAspectRatio(float layoutAspectRatio) {
    }

    @Override
    public void onFrame(VideoFrame frame) {
    }
}
