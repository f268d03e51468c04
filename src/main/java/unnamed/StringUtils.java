/*
 * Small string checks plus an image size helper. isEmpty treats null and "" as empty, while
 * isBlank also counts whitespace, so "  " is blank but not empty.
 */
package unnamed;

import android.graphics.BitmapFactory;

public final class StringUtils {
    public static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }

    public static boolean isBlank(String value) {
        return value == null || value.trim().length() == 0;
    }

    /**
     * Width over height of the image file at path, read from its header; 0 when it can't be read.
     */
    public static float getImageRatio(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the header is decoded, not the pixels. A 1920 by 1080 image gives 1.7777778, and a
        // file that can't be decoded leaves sizes that are not positive.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return 0.0F;
        }
        return (float) options.outWidth / options.outHeight;
    }
}
