// Stands in for the WebRTC Android library (org.webrtc).
package org.webrtc;

import android.content.Context;

public class Camera2Enumerator extends CameraDevices {
    public Camera2Enumerator(Context context) {
    }

    public static boolean isSupported(Context context) {
        // Always true in this stub, unlike the library, which checks whether the device supports
        // Camera2.
        return true;
    }
}
