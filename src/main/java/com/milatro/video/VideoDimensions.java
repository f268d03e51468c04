/*
 * An immutable width and height pair; nothing here checks the values.
 */
package com.milatro.video;

public final class VideoDimensions {
    public final int width;
    public final int height;

    public VideoDimensions(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
