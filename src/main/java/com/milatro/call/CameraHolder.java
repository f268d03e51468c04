/*
 * A single static slot for the capturer most recently started.
 */
package com.milatro.call;

import org.webrtc.CameraVideoCapturer;

/**
 * The camera of the current 1:1 call; SwitchCameraTask switches it.
 */
public final class CameraHolder {
    public static CameraVideoCapturer capturer;
}
