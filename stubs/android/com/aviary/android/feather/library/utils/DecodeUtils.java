// Stand-in for the photo editor library's DecodeUtils: decodes the image behind a file:// or
// content:// Uri, sampled down by a power of two to fit the bounds given.
package com.aviary.android.feather.library.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

public class DecodeUtils {

    private static final String TAG = "DecodeUtils";

    /**
     * Returns the decoded bitmap, or null if the Uri can't be read or holds no image.
     */
    public static Bitmap decode(Context context, Uri uri, int maxW, int maxH, ImageSizes sizes) {
        ContentResolver resolver = context.getContentResolver();
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            InputStream in = resolver.openInputStream(uri);
            BitmapFactory.decodeStream(in, null, options);
            in.close();

            int sample = 1;
            while (options.outWidth / sample > maxW || options.outHeight / sample > maxH) {
                sample *= 2;
            }

            if (sizes != null) {
                sizes.realWidth = options.outWidth;
                sizes.realHeight = options.outHeight;
            }

            options = new BitmapFactory.Options();
            options.inSampleSize = sample;
            in = resolver.openInputStream(uri);
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
            in.close();

            if (bitmap != null && sizes != null) {
                sizes.width = bitmap.getWidth();
                sizes.height = bitmap.getHeight();
            }
            return bitmap;
        } catch (IOException e) {
            Log.e(TAG, "Could not decode " + uri, e);
            return null;
        }
    }
}
