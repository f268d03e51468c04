// Stands in for the WebRTC Android library (org.webrtc).
package org.webrtc;

public class Camera1Enumerator extends CameraDevices {
    public Camera1Enumerator(boolean captureToTexture) {
    }
}
