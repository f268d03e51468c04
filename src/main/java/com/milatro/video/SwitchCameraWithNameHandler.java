/*
 * Reports the result of switching to a named camera to a StatusListener. It calls onSuccess when
 * the switch completes, and CallbackErrorHelper with code -1 and the error text when it fails.
 * With a null listener, neither outcome is reported; isFrontCamera is not used.
 */
package com.milatro.video;

import com.milatro.listener.StatusListener;

import org.webrtc.CameraVideoCapturer;

import unnamed.CallbackErrorHelper;

public final class SwitchCameraWithNameHandler implements CameraVideoCapturer.CameraSwitchHandler {
    private final StatusListener listener;

    public SwitchCameraWithNameHandler(StatusListener listener) {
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
