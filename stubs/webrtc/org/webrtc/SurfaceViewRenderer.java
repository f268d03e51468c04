// Stands in for the WebRTC Android library (org.webrtc).
package org.webrtc;

import android.content.Context;
import android.view.SurfaceView;

/**
 * Takes frames between init and release. The events listener hears of the first frame and of
 * each new frame size, on the thread that delivers the frame.
 */
public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
    private RendererCommon.RendererEvents events;
    private boolean initialized;
    private boolean firstFrameRendered;
    private int frameWidth;
    private int frameHeight;

    public SurfaceViewRenderer(Context context) {
        super(context);
    }

    public synchronized void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
        events = rendererEvents;
        initialized = true;
        firstFrameRendered = false;
        frameWidth = 0;
        frameHeight = 0;
    }

    public synchronized void release() {
        initialized = false;
    }

    /**
     * Ignored here; the library sets the surface's fixed size from the frame size.
     */
    public void setEnableHardwareScaler(boolean enabled) {
    }

    /**
     * Ignored here; the library uses it to measure the view and to scale frames.
     */
    public void setScalingType(RendererCommon.ScalingType scalingType) {
    }

    @Override
    public synchronized void onFrame(VideoFrame frame) {
        if (!initialized || events == null) {
            return;
        }
        if (!firstFrameRendered) {
            firstFrameRendered = true;
            events.onFirstFrameRendered();
        }
        if (frameWidth != frame.getRotatedWidth() || frameHeight != frame.getRotatedHeight()) {
            frameWidth = frame.getRotatedWidth();
            frameHeight = frame.getRotatedHeight();
            events.onFrameResolutionChanged(frame.getBuffer().getWidth(), frame.getBuffer().getHeight(), frame.getRotation());
        }
    }
}
