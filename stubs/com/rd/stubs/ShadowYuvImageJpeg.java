/*
 * Stand-in for the native half of android.graphics.YuvImage.compressToJpeg, which Robolectric
 * lacks: the NV21 frame is turned into ARGB and compressed with Bitmap.compress(JPEG).
 */
package com.rd.stubs;

import android.graphics.Bitmap;
import android.graphics.YuvImage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.OutputStream;

@Implements(YuvImage.class)
public class ShadowYuvImageJpeg {

    /** offsets and strides give the start and row length of the Y plane and of the VU plane. */
    @Implementation
    protected static boolean nativeCompressToJpeg(byte[] yuv, int format, int width, int height,
                                                  int[] offsets, int[] strides, int quality,
                                                  OutputStream stream, byte[] tempStorage) {
        // The format argument is not read and every frame is decoded as NV21, unlike Android,
        // which also encodes YUY2.
        int[] argb = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int luma = yuv[offsets[0] + y * strides[0] + x] & 0xff;
                int uv = offsets[1] + (y / 2) * strides[1] + (x & ~1);
                int v = (yuv[uv] & 0xff) - 128;
                int u = (yuv[uv + 1] & 0xff) - 128;
                int r = clamp(luma + 1.402f * v);
                int g = clamp(luma - 0.344f * u - 0.714f * v);
                int b = clamp(luma + 1.772f * u);
                argb[y * width + x] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
        boolean done = bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);
        bitmap.recycle();
        return done;
    }

    private static int clamp(float value) {
        return Math.max(0, Math.min(255, Math.round(value)));
    }
}
