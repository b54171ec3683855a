// Robolectric shadow of android.renderscript.Allocation, standing in for the device's RenderScript
// memory: Robolectric's RenderScript moves no pixels, so each allocation keeps a bitmap copy that
// createFromBitmap, copyFrom and copyTo carry.
package com.dalverex.timelab.shadows;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.RenderScript;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

@Implements(Allocation.class)
public class ShadowAllocation {
    private Bitmap pixels;

    @Implementation
    protected static Allocation createFromBitmap(RenderScript rs, Bitmap b) {
        Allocation allocation = reflector(AllocationReflector.class).createFromBitmap(rs, b);
        ((ShadowAllocation) Shadow.extract(allocation)).copyFrom(b);
        return allocation;
    }

    @Implementation
    protected void copyFrom(Bitmap b) {
        // Keeps its own immutable ARGB_8888 copy, so later edits to b do not reach this
        // allocation.
        pixels = b.copy(Bitmap.Config.ARGB_8888, false);
    }

    @Implementation
    protected void copyFrom(Allocation a) {
        // Shares the source allocation's stored bitmap; since that copy is immutable, it is not
        // copied again.
        pixels = ((ShadowAllocation) Shadow.extract(a)).pixels;
    }

    @Implementation
    protected void copyTo(Bitmap b) {
        int w = pixels.getWidth();
        int h = pixels.getHeight();
        int[] argb = new int[w * h];
        pixels.getPixels(argb, 0, w, 0, 0, w, h);
        b.setPixels(argb, 0, w, 0, 0, w, h);
    }

    @ForType(Allocation.class)
    interface AllocationReflector {
        @Static
        @Direct
        Allocation createFromBitmap(RenderScript rs, Bitmap b);
    }
}
