// Stands in for the WebRTC Android library (org.webrtc).
package org.webrtc;

import android.graphics.Point;
import android.view.View;

public class RendererCommon {
    public enum ScalingType { SCALE_ASPECT_FIT, SCALE_ASPECT_FILL, SCALE_ASPECT_BALANCED }

    public interface RendererEvents {
        void onFirstFrameRendered();

        void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation);
    }

    public interface GlDrawer {
    }

    /** Takes all the room the view is given, whatever the scaling type. */
    public static class VideoLayoutMeasure {
        public void setScalingType(ScalingType scalingType) {
        }

        public Point measure(int widthSpec, int heightSpec, int frameWidth, int frameHeight) {
            return new Point(View.getDefaultSize(Integer.MAX_VALUE, widthSpec), View.getDefaultSize(Integer.MAX_VALUE, heightSpec));
        }
    }
}
