// Robolectric shadow of android.graphics.YuvImage, standing in for the device's JPEG encoder of
// camera frames, which Robolectric lacks: compressToJpeg turns the NV21 frame into a bitmap
// (BT.601) and compresses that.
package com.dalverex.timelab.shadows;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.YuvImage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.OutputStream;

@Implements(YuvImage.class)
public class ShadowYuvImage {
    @RealObject
    private YuvImage realYuvImage;

    @Implementation
    protected boolean compressToJpeg(Rect rectangle, int quality, OutputStream stream) {
        byte[] nv21 = realYuvImage.getYuvData();
        int w = realYuvImage.getWidth();
        int h = realYuvImage.getHeight();
        int[] argb = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int luma = nv21[y * w + x] & 0xff;
                // NV21 keeps one V,U byte pair per 2x2 block after the w*h luma bytes; in a 4x2
                // frame, pixel (3,1) reads V at 10 and U at 11.
                int uv = w * h + (y / 2) * w + (x / 2) * 2;
                int v = (nv21[uv] & 0xff) - 128;
                int u = (nv21[uv + 1] & 0xff) - 128;
                argb[y * w + x] = 0xff000000 | clamp(luma + 1.402f * v) << 16
                        | clamp(luma - 0.344f * u - 0.714f * v) << 8 | clamp(luma + 1.772f * u);
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(argb, w, h, Bitmap.Config.ARGB_8888);
        Bitmap cropped = Bitmap.createBitmap(bitmap, rectangle.left, rectangle.top, rectangle.width(), rectangle.height());
        return cropped.compress(Bitmap.CompressFormat.JPEG, quality, stream);
    }

    private static int clamp(float value) {
        return Math.max(0, Math.min(255, Math.round(value)));
    }
}
