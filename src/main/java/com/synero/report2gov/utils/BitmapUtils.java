/*
 * Makes fixed-size photo thumbnails. It reads only the image bounds first, then decodes at a
 * power-of-two subsample no smaller than the target, then centre-crops the result.
 */
package com.synero.report2gov.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;

/**
 * Bitmap helpers for photo thumbnails.
 */
public class BitmapUtils {

    /**
     * Decodes the image file subsampled to about the given size and crops its centre to exactly
     * width x height. Returns null when the file cannot be decoded. Slow: call it off the UI
     * thread.
     */
    public static Bitmap loadThumbnail(Context context, String filePath, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        // The largest power of two that still leaves both sides at least the requested size.
        int sample = 1;
        // A 4000x3000 photo with a 200x200 target stops at 8, because dividing by 16 would leave
        // 187 rows, under 200; so it decodes at 500x375.
        while (options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);
        if (bitmap == null) {
            return null;
        }
        // The recycle option frees the subsampled bitmap once the crop is made.
        return ThumbnailUtils.extractThumbnail(bitmap, width, height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
    }
}
