package com.app.devlib.util;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Blurs a bitmap in plain Java: scaled down by 4, then three box-blur passes each way.
 */
public class BlurUtils {

    public static Bitmap fastblur(Context context, Bitmap source, int radius) {
        // Work at a quarter size; max(1, ...) keeps a tiny source at least 1x1. For example,
        // 400x300 is blurred as 100x75.
        int w = Math.max(1, source.getWidth() / 4), h = Math.max(1, source.getHeight() / 4);
        // The radius shrinks by the same 4: radius 10 becomes 2, and anything under 8 becomes 1.
        int r = Math.max(1, radius / 4);
        // The copy is a mutable ARGB_8888 bitmap, which setPixels needs and the 8-bit channel
        // arithmetic assumes.
        Bitmap bitmap = Bitmap.createScaledBitmap(source, w, h, true).copy(Bitmap.Config.ARGB_8888, true);
        int[] pix = new int[w * h], tmp = new int[w * h];
        bitmap.getPixels(pix, 0, w, 0, 0, w, h);
        // Each pass blurs rows into tmp transposed, then blurs tmp's rows, the columns, back into
        // pix.
        for (int i = 0; i < 3; i++) {
            blurRows(pix, tmp, w, h, r);
            blurRows(tmp, pix, h, w, r);
        }
        bitmap.setPixels(pix, 0, w, 0, 0, w, h);
        return bitmap;
    }

    /**
     * Averages each row of in (w x h) over 2r+1 pixels and writes it transposed into out (h x w).
     */
    private static void blurRows(int[] in, int[] out, int w, int h, int r) {
        int div = 2 * r + 1;
        for (int y = 0; y < h; y++) {
            int row = y * w, a = 0, red = 0, g = 0, b = 0;
            for (int i = -r; i <= r; i++) {
                // Edge pixels repeat past each end, so the borders do not darken.
                int p = in[row + Math.min(Math.max(i, 0), w - 1)];
                a += p >>> 24; red += (p >> 16) & 0xff; g += (p >> 8) & 0xff; b += p & 0xff;
            }
            for (int x = 0; x < w; x++) {
                out[x * h + y] = ((a / div) << 24) | ((red / div) << 16) | ((g / div) << 8) | (b / div);
                // Slide the window one pixel: add the pixel entering it and drop the one leaving
                // it.
                int add = in[row + Math.min(x + r + 1, w - 1)], del = in[row + Math.max(x - r, 0)];
                a += (add >>> 24) - (del >>> 24);
                red += ((add >> 16) & 0xff) - ((del >> 16) & 0xff);
                g += ((add >> 8) & 0xff) - ((del >> 8) & 0xff);
                b += (add & 0xff) - (del & 0xff);
            }
        }
    }
}
