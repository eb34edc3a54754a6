package kz.obrilia.app.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;

/**
 * Decodes an image file scaled down to about the size of the screen, so that a camera picture
 * fits in memory.
 */
public class ImageManager {
    private final int maxSize;

    public ImageManager(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        maxSize = Math.max(metrics.widthPixels, metrics.heightPixels);
    }

    public Bitmap getFromFile(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sampleSize = 1;
        while (options.outWidth / (sampleSize * 2) >= maxSize || options.outHeight / (sampleSize * 2) >= maxSize) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(path, options);
    }
}
