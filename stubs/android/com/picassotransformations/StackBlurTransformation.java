// Stand-in for the picasso-transformations library's com.picassotransformations.StackBlurTransformation:
// blurs in Java with three box-blur passes each way (close to a Gaussian of the radius), returns a new
// bitmap and recycles the source, as Picasso expects.
package com.picassotransformations;

import android.graphics.Bitmap;

import com.squareup.picasso.Transformation;

public class StackBlurTransformation implements Transformation {
    private final int radius;

    public StackBlurTransformation(int radius) {
        this.radius = Math.max(0, radius);
    }

    @Override
    public Bitmap transform(Bitmap source) {
        int w = source.getWidth(), h = source.getHeight();
        int[] pixels = new int[w * h];
        source.getPixels(pixels, 0, w, 0, 0, w, h);
        for (int pass = 0; pass < 3; pass++) {
            boxBlur(pixels, w, h, true);
            boxBlur(pixels, w, h, false);
        }
        Bitmap blurred = Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
        source.recycle();
        return blurred;
    }

    /** Each pixel becomes the mean of the 2 * radius + 1 pixels around it on its row (or column). */
    private void boxBlur(int[] pixels, int w, int h, boolean rows) {
        int length = rows ? w : h, lines = rows ? h : w, step = rows ? 1 : w, n = 2 * radius + 1;
        int[] line = new int[length];
        int[] sum = new int[4];
        for (int l = 0; l < lines; l++) {
            int start = rows ? l * w : l;
            for (int i = 0; i < length; i++) line[i] = pixels[start + i * step];
            sum[0] = sum[1] = sum[2] = sum[3] = 0;
            for (int k = -radius; k <= radius; k++) add(sum, line[Math.min(Math.max(k, 0), length - 1)], 1);
            for (int i = 0; i < length; i++) {
                pixels[start + i * step] = (sum[0] / n) << 24 | (sum[1] / n) << 16 | (sum[2] / n) << 8 | sum[3] / n;
                add(sum, line[Math.max(i - radius, 0)], -1);
                add(sum, line[Math.min(i + radius + 1, length - 1)], 1);
            }
        }
    }

    private static void add(int[] sum, int color, int sign) {
        sum[0] += sign * (color >>> 24);
        sum[1] += sign * (color >> 16 & 0xFF);
        sum[2] += sign * (color >> 8 & 0xFF);
        sum[3] += sign * (color & 0xFF);
    }

    @Override
    public String key() {
        return getClass().getSimpleName() + "(radius=" + radius + ")";
    }
}
