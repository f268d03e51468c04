/*
 * Sits between a WebRTC capturer and its VideoSource, forwarding start, stop and every frame
 * unchanged. When FactoryHolder holds a snapshot listener for this capturer's kind, camera or
 * screen, the next frame is also converted to an ARGB Bitmap and handed to it once. toBitmap does
 * the conversion on the capture thread, and clamp keeps each colour channel in 0..255.
 */
package com.milatro.video;

import android.graphics.Bitmap;

import com.milatro.messaging.listeners.CallbackListener;

import java.nio.ByteBuffer;

import org.webrtc.VideoFrame;
import org.webrtc.VideoSource;

/**
 * Passes captured frames on to the video source. A snapshot listener waiting on the holder is
 * answered with the next frame as a Bitmap and then cleared.
 */
public class CapturerObserver implements org.webrtc.CapturerObserver {
    private final FactoryHolder holder;
    private final org.webrtc.CapturerObserver sink;
    /**
     * Chooses which of the holder's two snapshot listeners this observer answers; the public
     * constructor always makes a camera observer.
     */
    private final boolean screen;

    public CapturerObserver(FactoryHolder holder, VideoSource source) {
        this(holder, source, false);
    }

    protected CapturerObserver(FactoryHolder holder, VideoSource source, boolean screen) {
        this.holder = holder;
        // The source's own observer receives every event, so this class adds snapshots without
        // changing what the source sees.
        this.sink = source.getCapturerObserver();
        this.screen = screen;
    }

    @Override
    public void onCapturerStarted(boolean success) {
        this.sink.onCapturerStarted(success);
    }

    @Override
    public void onCapturerStopped() {
        this.sink.onCapturerStopped();
    }

    @Override
    public void onFrameCaptured(VideoFrame frame) {
        // The listener is cleared before onSuccess runs, so each request gets exactly one frame,
        // and a listener set again from inside onSuccess waits for the next frame instead of being
        // wiped out.
        CallbackListener<Bitmap> listener = this.screen ? this.holder.screenSnapshotListener : this.holder.localSnapshotListener;
        if (listener != null) {
            if (this.screen) {
                this.holder.screenSnapshotListener = null;
            } else {
                this.holder.localSnapshotListener = null;
            }
            listener.onSuccess(toBitmap(frame));
        }
        // Runs whether or not a snapshot was taken, so the video stream never misses a frame.
        this.sink.onFrameCaptured(frame);
    }

    private static Bitmap toBitmap(VideoFrame frame) {
        // toI420 gives a separate planar buffer that is released below once the pixels are read;
        // the frame itself is not released here.
        VideoFrame.I420Buffer i420 = frame.getBuffer().toI420();
        int w = i420.getWidth();
        int h = i420.getHeight();
        ByteBuffer y = i420.getDataY();
        ByteBuffer u = i420.getDataU();
        ByteBuffer v = i420.getDataV();
        // One packed ARGB int per pixel, row by row, e.g. 640x480 gives 307200 entries.
        int[] argb = new int[w * h];
        for (int row = 0; row < h; row++) {
            for (int col = 0; col < w; col++) {
                // Strides are used instead of the width because rows in each plane may be padded.
                int luma = y.get(row * i420.getStrideY() + col) & 0xff;
                // Chroma planes hold one sample per 2x2 block, so both indices are halved: pixel
                // row 3, col 5 reads U at 1 * strideU + 2; subtracting 128 centres the value on
                // zero.
                int cb = (u.get(row / 2 * i420.getStrideU() + col / 2) & 0xff) - 128;
                int cr = (v.get(row / 2 * i420.getStrideV() + col / 2) & 0xff) - 128;
                // Converts YCbCr to RGB with fixed coefficients and full alpha; a grey pixel with
                // luma 128 and cb = cr = 0 gives 0xff808080. Shifts bind tighter than |, so each
                // channel lands in its own byte.
                argb[row * w + col] = 0xff000000 | clamp(luma + 1.402f * cr) << 16
                        | clamp(luma - 0.344f * cb - 0.714f * cr) << 8 | clamp(luma + 1.772f * cb);
            }
        }
        i420.release();
        return Bitmap.createBitmap(argb, w, h, Bitmap.Config.ARGB_8888);
    }

    private static int clamp(float c) {
        // The cast truncates toward zero before clamping, so 300.7 gives 255 and -4.2 gives -4,
        // then 0.
        return Math.max(0, Math.min(255, (int) c));
    }
}
