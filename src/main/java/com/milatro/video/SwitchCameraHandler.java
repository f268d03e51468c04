/*
 * Relays the outcome of a camera switch to a StatusListener. Success calls onSuccess, and a
 * failure goes to CallbackErrorHelper with code -1 and the capturer's message. With a null
 * listener, both outcomes are ignored; isFrontCamera is not used.
 */
package com.milatro.video;

import com.milatro.listener.StatusListener;

import org.webrtc.CameraVideoCapturer;

import unnamed.CallbackErrorHelper;

public final class SwitchCameraHandler implements CameraVideoCapturer.CameraSwitchHandler {
    private final StatusListener listener;

    public SwitchCameraHandler(StatusListener listener) {
        this.listener = listener;
    }

    @Override
    public final void onCameraSwitchDone(boolean isFrontCamera) {
        if (this.listener != null) {
            this.listener.onSuccess();
        }
    }

    @Override
    public final void onCameraSwitchError(String msg) {
        if (this.listener != null) {
            CallbackErrorHelper.notifyError(-1, msg, this.listener);
        }
    }
}
