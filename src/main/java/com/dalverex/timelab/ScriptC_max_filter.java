package com.dalverex.timelab;

import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.RenderScript;

/**
 * The max_filter kernel, written in plain Java because this build has no RenderScript compiler.
 * It does the kernel's work on the allocations' pixels, moved through bitmaps with copyTo and
 * copyFrom: each pixel of out is the per-channel maximum of in and the extra allocation.
 */
public class ScriptC_max_filter {
    private Allocation extraAlloc;

    public ScriptC_max_filter(RenderScript rs) {
    }

    public void set_extra_alloc(Allocation extraAlloc) {
        this.extraAlloc = extraAlloc;
    }

    public void forEach_filter_max(Allocation ain, Allocation aout) {
        int w = ain.getType().getX();
        int h = ain.getType().getY();
        int[] in = getPixels(ain, w, h);
        int[] extra = getPixels(extraAlloc, w, h);
        for (int i = 0; i < in.length; i++) {
            int max = 0;
            for (int shift = 0; shift < 32; shift += 8) {
                max |= Math.max((in[i] >>> shift) & 0xff, (extra[i] >>> shift) & 0xff) << shift;
            }
            in[i] = max;
        }
        setPixels(aout, in, w, h);
    }

    public void destroy() {
        extraAlloc = null;
    }

    static int[] getPixels(Allocation allocation, int w, int h) {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        allocation.copyTo(bitmap);
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        return pixels;
    }

    static void setPixels(Allocation allocation, int[] pixels, int w, int h) {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        allocation.copyFrom(bitmap);
    }
}
