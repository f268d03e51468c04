/*
 * Lazily builds, once per process, the WebRTC PeerConnectionFactory and the EGL context its
 * hardware codecs share, exposing both as static fields that are null until the first getInstance
 * call. The same instance also carries the pending snapshot listeners that CapturerObserver
 * answers and clears.
 */
package com.milatro.video;

import android.content.Context;
import android.graphics.Bitmap;

import com.milatro.messaging.listeners.CallbackListener;

import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.PeerConnectionFactory;

/**
 * The one PeerConnectionFactory and EGL context of the process, shared by every call and track.
 * A snapshot listener waits here until the next captured frame answers it.
 */
public final class FactoryHolder {
    public static PeerConnectionFactory factory;
    public static EglBase.Context eglContext;
    private static FactoryHolder instance;
    /**
     * Volatile because it is written by the caller's thread and read and cleared on the capture
     * thread.
     */
    public volatile CallbackListener<Bitmap> localSnapshotListener;
    public volatile CallbackListener<Bitmap> screenSnapshotListener;

    /**
     * Synchronized so concurrent first calls cannot initialize WebRTC twice.
     */
    public static synchronized FactoryHolder getInstance(Context context) {
        if (instance == null) {
            // Uses the application context, so the one-time initialization does not hold on to the
            // caller's activity or service.
            PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions
                    .builder(context.getApplicationContext()).createInitializationOptions());
            eglContext = EglBase.create().getEglBaseContext();
            // Encoder and decoder factories share the EGL context so hardware codecs can use it;
            // the two true flags of DefaultVideoEncoderFactory enable the Intel VP8 encoder and
            // H.264 High Profile.
            factory = PeerConnectionFactory.builder()
                    .setVideoEncoderFactory(new DefaultVideoEncoderFactory(eglContext, true, true))
                    .setVideoDecoderFactory(new DefaultVideoDecoderFactory(eglContext))
                    .createPeerConnectionFactory();
            instance = new FactoryHolder();
        }
        return instance;
    }
}
