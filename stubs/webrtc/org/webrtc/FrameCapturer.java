// Stands in for the WebRTC Android library (org.webrtc).
package org.webrtc;

import android.content.Context;

/**
 * Capturer shared by cameras and screens: startCapture reports onCapturerStarted(true) on the
 * caller's thread, then a daemon thread hands blank width x height frames to the observer at the
 * frame rate until stopCapture, which waits for that thread to end.
 */
abstract class FrameCapturer implements VideoCapturer {
    private CapturerObserver observer;
    private volatile int width;
    private volatile int height;
    private volatile int framerate;
    private volatile boolean running;
    private Thread thread;

    @Override
    public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext, CapturerObserver capturerObserver) {
        observer = capturerObserver;
    }

    @Override
    public synchronized void startCapture(int width, int height, int framerate) {
        this.width = width;
        this.height = height;
        this.framerate = framerate;
        observer.onCapturerStarted(true);
        running = true;
        thread = new Thread(this::capture, "CaptureThread");
        thread.setDaemon(true);
        thread.start();
    }

    private void capture() {
        try {
            while (running) {
                // Rotation is always 0 here, while the library's camera frames carry a rotation
                // taken from sensor and device orientation.
                VideoFrame frame = new VideoFrame(JavaI420Buffer.allocate(width, height), 0);
                observer.onFrameCaptured(frame);
                frame.release();
                Thread.sleep(1000 / framerate);
            }
        } catch (InterruptedException e) {
            // stopCapture woke the thread up
        }
    }

    @Override
    public synchronized void stopCapture() throws InterruptedException {
        if (thread == null) {
            return;
        }
        running = false;
        thread.interrupt();
        thread.join();
        thread = null;
        observer.onCapturerStopped();
    }

    @Override
    public void dispose() {
        try {
            stopCapture();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
