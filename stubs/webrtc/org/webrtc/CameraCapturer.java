// Stands in for the WebRTC Android library (org.webrtc).
package org.webrtc;

/** A camera of CameraDevices; switching is done at once on the caller's thread. */
class CameraCapturer extends FrameCapturer implements CameraVideoCapturer {
    private String cameraName;

    CameraCapturer(String cameraName) {
        this.cameraName = cameraName;
    }

    @Override
    public void switchCamera(CameraSwitchHandler switchEventsHandler) {
        int next = (CameraDevices.NAMES.indexOf(cameraName) + 1) % CameraDevices.NAMES.size();
        switchCamera(switchEventsHandler, CameraDevices.NAMES.get(next));
    }

    @Override
    public void switchCamera(CameraSwitchHandler switchEventsHandler, String cameraName) {
        if (!CameraDevices.NAMES.contains(cameraName)) {
            switchEventsHandler.onCameraSwitchError("Attempted to switch to unknown camera device " + cameraName);
            return;
        }
        // Switches even when capture is not running, where the library reports a switch error
        // instead.
        this.cameraName = cameraName;
        switchEventsHandler.onCameraSwitchDone("front".equals(cameraName));
    }

    @Override
    public boolean isScreencast() {
        return false;
    }
}
