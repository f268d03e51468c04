/*
 * Switches the capture camera of a call. Without a peer connection it does nothing. Otherwise it
 * asks the shared capturer to switch to the device chosen by the current flag and reports through
 * a SwitchCameraListener.
 */
package com.milatro.call;

import com.milatro.listener.StatusListener;

import org.webrtc.CameraVideoCapturer;

import com.milatro.video.SwitchCameraHandler;

public final class SwitchCameraTask implements Runnable {
	
    public final MilatroCall call;

    public final StatusListener listener;

    public SwitchCameraTask(MilatroCall call, StatusListener listener) {
        this.call = call;
        this.listener = listener;
    }

    @Override
    public void run() {
        if (call.peerConnection == null) {
            return;
        }
        SwitchCameraListener switchCameraListener = new SwitchCameraListener(this);
        // The flag is toggled only by the listener after a successful switch, so a failed switch
        // leaves it unchanged.
        String deviceId = call.useSecondaryCamera ? call.secondaryCameraId : call.primaryCameraId;
        CameraVideoCapturer capturer = CameraHolder.capturer;
        // With no capturer, the listener is never called.
        if (capturer != null) {
            capturer.switchCamera(new SwitchCameraHandler(switchCameraListener),
                    deviceId);
        }
    }
}
