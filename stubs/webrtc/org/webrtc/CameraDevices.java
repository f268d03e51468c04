// Stands in for the WebRTC Android library (org.webrtc).
package org.webrtc;

import java.util.Arrays;
import java.util.List;

/** What both camera enumerators see: one front-facing and one back-facing camera. */
abstract class CameraDevices implements CameraEnumerator {
    static final List<String> NAMES = Arrays.asList("front", "back");

    @Override
    public String[] getDeviceNames() {
        return NAMES.toArray(new String[0]);
    }

    @Override
    public boolean isFrontFacing(String deviceName) {
        return "front".equals(deviceName);
    }

    @Override
    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        // The events handler is ignored, while the library's capturers report camera events to it.
        return new CameraCapturer(deviceName);
    }
}
