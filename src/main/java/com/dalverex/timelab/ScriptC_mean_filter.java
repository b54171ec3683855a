package com.dalverex.timelab;

import android.renderscript.Allocation;
import android.renderscript.RenderScript;

/**
 * The mean_filter kernel, written in plain Java because this build has no RenderScript compiler.
 * It does the kernel's work on the allocations' pixels, moved through bitmaps with copyTo and
 * copyFrom: each channel of out is (in * n + extra) / (n + 1), the running mean after n frames.
 */
public class ScriptC_mean_filter {
    private Allocation extraAlloc;
    private int numFrames;

    public ScriptC_mean_filter(RenderScript rs) {
    }

    public void set_extra_alloc(Allocation extraAlloc) {
        this.extraAlloc = extraAlloc;
    }

    public void set_num_frames(int numFrames) {
        this.numFrames = numFrames;
    }

    public void forEach_filter_mean(Allocation ain, Allocation aout) {
        int w = ain.getType().getX();
        int h = ain.getType().getY();
        int[] in = ScriptC_max_filter.getPixels(ain, w, h);
        int[] extra = ScriptC_max_filter.getPixels(extraAlloc, w, h);
        for (int i = 0; i < in.length; i++) {
            int mean = 0;
            for (int shift = 0; shift < 32; shift += 8) {
                mean |= (((in[i] >>> shift) & 0xff) * numFrames + ((extra[i] >>> shift) & 0xff)) / (numFrames + 1) << shift;
            }
            in[i] = mean;
        }
        ScriptC_max_filter.setPixels(aout, in, w, h);
    }

    public void destroy() {
        extraAlloc = null;
    }
}
