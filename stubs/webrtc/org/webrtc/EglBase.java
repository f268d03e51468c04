// Stands in for the WebRTC Android library (org.webrtc).
package org.webrtc;

public interface EglBase {
    int[] CONFIG_PLAIN = {};

    /**
     * Creates no EGL context, unlike the library.
     */
    static EglBase create() {
        Context context = new Context() {
        };
        return new EglBase() {
            @Override
            public Context getEglBaseContext() {
                return context;
            }
        };
    }

    Context getEglBaseContext();

    interface Context {
    }
}
