package com.milevo.android.utils;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

/**
 * Image helpers for uploads.
 */
public class ImageUtils {

    /**
     * Scales the bitmap so its longer side is at most maxSize (smaller images keep their size)
     * and returns it as PNG bytes, matching the ".png" names the callers give the files.
     */
    public static byte[] getScaledImageStream(Bitmap bitmap, int maxSize) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Bitmap scaled = bitmap;
        if (width > maxSize || height > maxSize) {
            float ratio = (float) maxSize / Math.max(width, height);
            scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(width * ratio)), Math.max(1, Math.round(height * ratio)), true);
        }
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        scaled.compress(Bitmap.CompressFormat.PNG, 100, stream);
        return stream.toByteArray();
    }
}
