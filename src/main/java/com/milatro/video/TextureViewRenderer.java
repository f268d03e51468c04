/*
 * Shows WebRTC video frames in a TextureView. The view registers itself as its own SurfaceTexture
 * listener, so the EGL surface is created either in init, when the texture already exists, or
 * later in onSurfaceTextureAvailable. Each frame is passed to the EglRenderer. A change in the
 * rotated frame size updates frameWidth and frameHeight, which onMeasure passes to
 * VideoLayoutMeasure together with the scaling type. release frees the renderer.
 */
package com.milatro.video;

import android.content.Context;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.view.TextureView;

import org.webrtc.EglBase;
import org.webrtc.EglRenderer;
import org.webrtc.GlRectDrawer;
import org.webrtc.RendererCommon;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;

/**
 * TextureView counterpart of SurfaceViewRenderer: frames are drawn by an EglRenderer on the
 * view's SurfaceTexture, and the view measures itself by the scaling type.
 */
public class TextureViewRenderer extends TextureView implements VideoSink, TextureView.SurfaceTextureListener {
    private final EglRenderer eglRenderer = new EglRenderer("TextureViewRenderer");
    private final RendererCommon.VideoLayoutMeasure layoutMeasure = new RendererCommon.VideoLayoutMeasure();
    private RendererCommon.RendererEvents events;
    /**
     * Rotated size of the last frame; it stays 0 until the first frame after init, which is how
     * onFrame detects that first frame.
     */
    private int frameWidth;
    private int frameHeight;

    public TextureViewRenderer(Context context) {
        super(context);
        setSurfaceTextureListener(this);
    }

    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents events) {
        this.events = events;
        // Zeroing the size makes the next frame count as a first frame again and report
        // onFirstFrameRendered.
        this.frameWidth = 0;
        this.frameHeight = 0;
        this.eglRenderer.init(sharedContext, EglBase.CONFIG_PLAIN, new GlRectDrawer());
        // If the texture is already available, its availability callback has already run, so the
        // surface is created here instead.
        if (isAvailable()) {
            this.eglRenderer.createEglSurface(getSurfaceTexture());
        }
    }

    public void release() {
        this.eglRenderer.release();
    }

    /**
     * The view system always scales a TextureView, so there is nothing to switch.
     */
    public void setEnableHardwareScaler(boolean enabled) {
    }

    public void setScalingType(RendererCommon.ScalingType scalingType) {
        this.layoutMeasure.setScalingType(scalingType);
        // The scaling type only affects measurement, so a new layout pass is needed before it
        // shows.
        requestLayout();
    }

    @Override
    public void onFrame(VideoFrame frame) {
        // Rotated sizes swap width and height at 90 or 270 degrees: a 640x480 buffer with rotation
        // 90 gives 480x640, so a rotation change alone also counts as a resize.
        int w = frame.getRotatedWidth();
        int h = frame.getRotatedHeight();
        if (w != this.frameWidth || h != this.frameHeight) {
            if (this.events != null) {
                if (this.frameWidth == 0) {
                    this.events.onFirstFrameRendered();
                }
                // Listeners get the unrotated buffer size plus the rotation, unlike the rotated
                // size stored below.
                this.events.onFrameResolutionChanged(frame.getBuffer().getWidth(), frame.getBuffer().getHeight(), frame.getRotation());
            }
            this.frameWidth = w;
            this.frameHeight = h;
            // Posted so that requestLayout runs on the view's UI thread, whichever thread delivers
            // the frames.
            post(this::requestLayout);
        }
        this.eglRenderer.onFrame(frame);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        Point size = this.layoutMeasure.measure(widthSpec, heightSpec, this.frameWidth, this.frameHeight);
        setMeasuredDimension(size.x, size.y);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Gives the renderer the view's width over its height; for example, 1080 by 1920 gives
        // 0.5625, so frames are fitted to the laid-out shape.
        this.eglRenderer.setLayoutAspectRatio((right - left) / (float) (bottom - top));
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        this.eglRenderer.createEglSurface(surface);
    }

    /**
     * The texture is released only once the renderer has let go of it.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        this.eglRenderer.releaseEglSurface(surface::release);
        // Returning false tells TextureView not to release the texture itself and leaves that to
        // the callback passed above.
        return false;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
