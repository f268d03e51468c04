// Stands in for the WebRTC Android library (org.webrtc).
package org.webrtc;

import java.nio.ByteBuffer;

/** I420 frame in Java heap memory; the garbage collector frees it, so release frees nothing. */
public class JavaI420Buffer implements VideoFrame.I420Buffer {
    private final int width;
    private final int height;
    private final ByteBuffer dataY;
    private final ByteBuffer dataU;
    private final ByteBuffer dataV;

    private JavaI420Buffer(int width, int height) {
        int chroma = ((width + 1) / 2) * ((height + 1) / 2);
        this.width = width;
        this.height = height;
        // Three separate heap buffers, where the library allocates all the planes in one native
        // direct buffer.
        dataY = ByteBuffer.allocate(width * height);
        dataU = ByteBuffer.allocate(chroma);
        dataV = ByteBuffer.allocate(chroma);
    }

    public static JavaI420Buffer allocate(int width, int height) {
        return new JavaI420Buffer(width, height);
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public ByteBuffer getDataY() {
        return dataY.slice();
    }

    @Override
    public ByteBuffer getDataU() {
        return dataU.slice();
    }

    @Override
    public ByteBuffer getDataV() {
        return dataV.slice();
    }

    @Override
    public int getStrideY() {
        return width;
    }

    @Override
    public int getStrideU() {
        return (width + 1) / 2;
    }

    @Override
    public int getStrideV() {
        return (width + 1) / 2;
    }

    @Override
    public VideoFrame.I420Buffer toI420() {
        // Returns itself without taking the extra reference that the library's toI420 takes.
        return this;
    }

    @Override
    public void release() {
    }
}
