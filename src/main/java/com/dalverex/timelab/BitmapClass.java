/*
 * Shapes, decodes and combines images for an app that merges many photos into one picture or sizes
 * them for a video. The class keeps no fields of its own; it reads settings from radio-group
 * selections and from static members of MainActivity0. Image paths are decoded, scaled to the
 * background bitmap's size through bitmapResize, and then folded pixel by pixel into one result.
 * That folding runs either on the CPU through stackImagePixels or through RenderScript kernels,
 * with a running-result allocation carried from frame to frame. Separate helpers pick an
 * even-sized video resolution and a bitrate, crop to an aspect ratio, stamp a watermark and write
 * JPEG files.
 */
package com.dalverex.timelab;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.renderscript.Allocation;
import android.renderscript.RenderScript;
import android.util.Pair;
import android.widget.RadioGroup;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

public class BitmapClass {


    /**
     * Stretches src to exactly w by h, so the aspect ratio is not kept. Example: 4000x3000 to
     * 1920x1080 scales x by 0.48 and y by 0.36.
     */
    public Bitmap bitmapResize(Bitmap src, int w, int h, Config config) {

        Bitmap resized = Bitmap.createBitmap(w, h, config);

        // Each axis gets its own factor, so a source with a different aspect ratio is distorted
        // rather than cropped.
        float xScale = (float)w/src.getWidth();
        float yScale = (float)h/src.getHeight();
        float centerX = w/2f;
        float centerY = h/2f;

        Matrix scaler = new Matrix();
        // The scale pivots on the target's centre. The source is drawn with its centre on that
        // pivot, so after scaling its left edge lands at centerX - w/2 = 0 and its right edge at
        // w, filling the canvas.
        scaler.setScale(xScale, yScale, centerX, centerY);

        Paint paint = new Paint();
        // Bitmap filtering smooths the result when scaling, instead of using nearest-pixel
        // sampling.
        paint.setFilterBitmap(true);

        Canvas canvas = new Canvas(resized);
        canvas.setMatrix(scaler);
        // The source width and height are halved with integer division before being subtracted.
        canvas.drawBitmap(src,centerX-src.getWidth()/2,centerY-src.getHeight()/2,paint);
        return resized;
    }

    /**
     * inputDim is (width, height), so AR is height/width and the result is desiredHeight * width /
     * height. Example: 4000x3000 at height 1080 gives 1080 / 0.75 = 1440.
     */
    public int getWidthFromImageHeight(Pair<Integer, Integer> inputDim, int desiredHeight)
    {
        float AR = (float)inputDim.second/inputDim.first;
        int desiredwidth =(int) (desiredHeight/AR);

        // An odd result is lowered by one, so the returned size is always even.
        if((desiredwidth % 2) != 0) desiredwidth--;

        return desiredwidth;
    }

    /**
     * Returns desiredWidth * height / width, truncated and then lowered to an even number.
     * Example: 3000x4000 at width 2160 gives 2880.
     */
    public int getHeightFromImageWidth(Pair<Integer, Integer> inputDim, int desiredWidth)
    {
        float AR = (float)inputDim.second/inputDim.first;
        int desiredHeight =(int) (desiredWidth*AR);

        if((desiredHeight % 2) != 0) desiredHeight--;

        return desiredHeight;
    }

    /**
     * Sets the image's short side to the chosen resolution (720 when neither 1080 nor 4K is
     * checked) and derives the long side from the image's aspect ratio. When the long side would
     * pass 4096, it is fixed at 4096 and the short side is derived from it instead.
     */
    public Pair<Integer, Integer> getVideoResolution(RadioGroup reso, Pair<Integer, Integer> i1Dim) {
        Pair<Integer, Integer> videoDim = null;
        int desiredHeight = 720;

        switch(reso.getCheckedRadioButtonId()) {
            case R.id.reso1080:
                desiredHeight = 1080;
                break;
            case R.id.reso4K:
                desiredHeight = 2160;
                break;
        }

        // Portrait case (width < height): the chosen value becomes the width. Example: 3000x4000
        // at 4K gives 2160x2880. A 1000x3000 image at 4K would need 6480, so it becomes 1364x4096
        // (4096/3 = 1365, made even).
        if(i1Dim.first<i1Dim.second)
        {
            if(getHeightFromImageWidth(i1Dim,desiredHeight)>4096) //Limit the long side to 4096
            {
                videoDim=Pair.create(getWidthFromImageHeight(i1Dim,4096),4096);
            }else {
                videoDim=Pair.create(desiredHeight,getHeightFromImageWidth(i1Dim, desiredHeight));
            }
        }
        else {
            // Landscape or square case: the chosen value becomes the height. Example: 4000x3000 at
            // 1080 gives 1440x1080.
            if(getWidthFromImageHeight(i1Dim,desiredHeight)>4096) //Limit the long side to 4096
            {
                videoDim=Pair.create(4096,getHeightFromImageWidth(i1Dim,4096));
            }else {
                videoDim=Pair.create(getWidthFromImageHeight(i1Dim,desiredHeight),desiredHeight);
            }
        }

        return videoDim;
    }

    /**
     * Picks a base value from a table keyed by the smaller side of videoRes and by quality level,
     * then applies multipliers and rounds up. Example: short side 1080, HQ, 60 fps,
     * timelapseOrlightTrail false gives 15 * 1.5 * 1.5 = 33.75, returned as 34.
     */
    public int calcBitrate(int fps, Pair<Integer, Integer> videoRes, String dataRate) {
        Double multiplier = 1.0;

        if (fps > 30) multiplier=1.5;

        int videoWidth = 0;
        // Despite its name, videoWidth holds the shorter of the two sides, so portrait and
        // landscape video of the same resolution get the same rate.
        if(videoRes.first<videoRes.second) {
            videoWidth=videoRes.first;
        } else videoWidth=videoRes.second;

        // 2.0 stays as the result for a default-quality level when the short side is 480 or any
        // size not in the table.
        Double bitrate=2.0;

        if(videoWidth==480)
        {
            if (dataRate.equals(MainActivity0.MAXQ)) {
                bitrate=8.0;
            } else if (dataRate.equals(MainActivity0.HQ)) {
                bitrate=4.0;
            }

        }else if(videoWidth==720){
            if (dataRate.equals(MainActivity0.MAXQ)) {
                bitrate=18.0;
            } else if (dataRate.equals(MainActivity0.HQ)) {
                bitrate=9.0;
            } else {
                bitrate=3.0;
            }
        }else if (videoWidth==1080){
            if (dataRate.equals(MainActivity0.MAXQ)) {
                bitrate=30.0;
            } else if (dataRate.equals(MainActivity0.HQ)) {
                bitrate=15.0;
            } else {
                bitrate=4.0;
            }
        }else  if (videoWidth==2160){
            if (dataRate.equals(MainActivity0.MAXQ)) {
                bitrate=100.0;
            } else if (dataRate.equals(MainActivity0.HQ)) {
                bitrate=50.0;
            } else {
                bitrate=8.0;
            }
        }else{
            if (dataRate.equals(MainActivity0.MAXQ)) {
                bitrate=8.0;
            } else if (dataRate.equals(MainActivity0.HQ)) {
                bitrate=4.0;
            }
        }

        // HQ gets an extra 1.5x only when the static timelapseOrlightTrail flag is false.
        if(!MainActivity0.timelapseOrlightTrail && dataRate.equals(MainActivity0.HQ))
            bitrate *= 1.5;

        // Frame rates above 30 scale every tier by 1.5.
        bitrate *= multiplier;

        // The result is rounded up, so any fractional rate becomes the next whole number.
        return (int) Math.ceil(bitrate);
    }

    /**
     * Returns a new bitmap with the same size and config as src. The src pixels are copied first
     * and the watermark drawn over them, so src itself is left unchanged.
     */
    public Bitmap mark(Bitmap src, Resources resources) {
        int w = src.getWidth();
        int h = src.getHeight();
        Bitmap result = Bitmap.createBitmap(w, h, src.getConfig());

        Bitmap watermark = BitmapFactory.decodeResource(resources, R.drawable.watermark2);

        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(src, 0, 0, null);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        // The watermark's bottom-right corner sits exactly on the image's bottom-right corner. A
        // watermark larger than src gets negative offsets and is clipped.
        canvas.drawBitmap(watermark, w - watermark.getWidth() , h - watermark.getHeight() , paint);

        return result;
    }

    /**
     * Quality is 95 only when HighQ is checked, otherwise 50. Any existing file is deleted first.
     * Returns the path, or null when the write failed.
     */
    public String convertBitmapToJPG(Bitmap bitmap, RadioGroup qualityRadioGroup)
    {
        int quality = 50;
        if(qualityRadioGroup.getCheckedRadioButtonId() == R.id.HighQ) quality = 95;

        String path = MainActivity0.utilities.getOutputImagePath();
        File filepath = new File(path);
        if(filepath.exists()) filepath.delete();

        // try-with-resources closes the stream even when compress or flush throws; any exception
        // turns the returned path into null.
        try (FileOutputStream fos = new FileOutputStream(filepath)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, fos);
            fos.flush();
        } catch(Exception e)
        {
            e.printStackTrace();
            path = null;
        }
        return  path;
    }

    /**
     * Returns false when the file could not be written.
     */
    public boolean saveBitmapToJPG(Bitmap bitmap, File filepath)
    {
        if(filepath.exists()) filepath.delete();

        try (FileOutputStream fos = new FileOutputStream(filepath)) {
            // Quality is fixed at 95 here, unlike convertBitmapToJPG, which reads a radio group.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, fos);
            fos.flush();
        } catch(Exception e)
        {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Opens the content URI read-only and decodes it at full size. An IOException from opening or
     * closing yields null.
     */
    public static Bitmap getBitmapFromUri(ContentResolver resolver, Uri selectedfile) {
        try {
            ParcelFileDescriptor parcelFileDescriptor =
                    resolver.openFileDescriptor(selectedfile, "r");
            FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
            Bitmap image = BitmapFactory.decodeFileDescriptor(fileDescriptor);
            // The descriptor is closed only after decoding, because the decoder reads straight
            // from it.
            parcelFileDescriptor.close();
            return image;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Two-pass decode of a file path. The first pass reads only the dimensions, and the second
     * decodes pixels at a power-of-two reduction.
     */
    public Bitmap decodeSampledBitmapFromResource(Resources res, String path, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();

        // With inJustDecodeBounds set, decodeFile allocates no pixels and only fills outWidth and
        // outHeight, which calculateInSampleSize reads.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        options.inJustDecodeBounds = false;
        // RGB_565 uses 2 bytes per pixel and no alpha, which halves memory compared with
        // ARGB_8888.
        options.inPreferredConfig = Config.RGB_565;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Same two-pass, RGB_565 decode as decodeSampledBitmapFromResource.
     */
    public Bitmap decodeSampledBitmapFromResource_bak(Resources res, String path, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();

        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        options.inJustDecodeBounds = false;
        options.inPreferredConfig = Config.RGB_565;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Returns the largest power of two for which the halved size, divided by it, still meets both
     * requested sides. It returns 1 when the image is already within the request. Example:
     * 4000x3000 with request 1000x750 goes 1, 2, 4 and stops before 8, giving a 1000x750 decode.
     */
    public int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight) {

        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // The test starts from half the size, so the loop only doubles while the next sample
            // size would still leave both sides at or above the request.
            while ((halfHeight / inSampleSize) >= reqHeight
                    && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * Copies every bitmap's pixels into int arrays sized to the first bitmap and combines them on
     * the CPU through stackImagePixels. This holds w*h ints per input at once, and an empty list
     * throws on get(0).
     */
    public Bitmap stackBitmaps_bak(ArrayList<Bitmap> imageBitmaps) {
        ArrayList<int[]> ArrayofIntArrays = new ArrayList<>();

        int w = imageBitmaps.get(0).getWidth();
        int h = imageBitmaps.get(0).getHeight();

        // The output has no alpha channel; stackImagePixels writes opaque colours anyway.
        Bitmap averageBitmap = Bitmap.createBitmap(w, h, Config.RGB_565);

        for (int i = 0; i < imageBitmaps.size(); i++) {
            int[] currentBitmapPixels = new int[w * h];
            imageBitmaps.get(i).getPixels(currentBitmapPixels, 0, w, 0, 0, w, h);
            ArrayofIntArrays.add(currentBitmapPixels);
        }

        stackImagePixels(ArrayofIntArrays, w, averageBitmap);

        return averageBitmap;
    }

    /**
     * Folds every bitmap through the max_filter kernel on RenderScript, using the first bitmap's
     * size and allocation type for all of them. An empty list throws on get(0).
     */
    public Bitmap stackBitmaps(ArrayList<Bitmap> imageBitmaps, RenderScript rs) {
        int w = imageBitmaps.get(0).getWidth();
        int h = imageBitmaps.get(0).getHeight();

        Bitmap outputBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

        ScriptC_max_filter maxBlendingScript = new ScriptC_max_filter(rs);

        Allocation bitmapAlloc1 = Allocation.createFromBitmap(rs, imageBitmaps.get(0));
        // The output allocation has the same type as the running result, so the two can be copied
        // into each other after every pass.
        Allocation outputBitmapAlloc = Allocation.createTyped(rs, bitmapAlloc1.getType());

        for (int i = 0; i < imageBitmaps.size(); i++) {
            Allocation bitmapAlloci = Allocation.createFromBitmap(rs, imageBitmaps.get(i));
            maxBlendingScript.set_extra_alloc(bitmapAlloci);
            // The kernel reads the running result as input and bitmapAlloci through its
            // extra_alloc global. On the first pass the running result is still the first bitmap,
            // so frame 0 meets itself.
            maxBlendingScript.forEach_filter_max(bitmapAlloc1, outputBitmapAlloc);
            bitmapAlloci.destroy();
            // Copying the output back makes it the input of the next pass; without this each pass
            // would only see the first bitmap.
            bitmapAlloc1.copyFrom(outputBitmapAlloc);
        }

        outputBitmapAlloc.copyTo(outputBitmap);

        bitmapAlloc1.destroy();
        outputBitmapAlloc.destroy();
        maxBlendingScript.destroy();

        return outputBitmap;
    }


    /**
     * CPU preview stack that decodes each path in RGB_565 and resizes it to the background's size.
     * It writes the combined result into backgroundBitmap, so that bitmap must be mutable for
     * setPixel. It returns null as soon as any image's aspect ratio differs from the background's.
     */
    public Bitmap stackImagesPreview(ArrayList<String> imagePaths, Bitmap backgroundBitmap)
    {
        Bitmap[] imageBitmaps = new Bitmap[imagePaths.size()];
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Config.RGB_565;
        ArrayList<int[]> ArrayofIntArrays = new ArrayList<>();

        int w = backgroundBitmap.getWidth();
        int h = backgroundBitmap.getHeight();
        float backgroundAR =  (float)w/h;
        float playerAR = backgroundAR;

        for (int i =0 ; i < imagePaths.size(); i++)
        {
            int[] currentBitmapPixels = new int[w*h];
            imageBitmaps[i] = BitmapFactory.decodeFile(imagePaths.get(i),options);

            float imageAR = (float)imageBitmaps[i].getWidth()/imageBitmaps[i].getHeight();
            // Aspect ratios are compared as width/height times 100, truncated. Example: 4000x3000
            // gives 133 and matches a 1920x1440 background, but against 1920x1080 (177) the method
            // returns null.
            if((int)(imageAR*100) != (int)(playerAR*100)) return null;

            imageBitmaps[i] = bitmapResize(imageBitmaps[i], w, h, options.inPreferredConfig);
            imageBitmaps[i].getPixels(currentBitmapPixels,0,w,0,0,w,h);
            ArrayofIntArrays.add(currentBitmapPixels);
        }

        int[] backgroundBitmapPixels = new int[w*h];
        backgroundBitmap.getPixels(backgroundBitmapPixels,0,w,0,0,w,h);
        ArrayofIntArrays.add(backgroundBitmapPixels);

        // The background's own pixels are the last input, so it takes part in the combine as well
        // as receiving the result.
        stackImagePixels(ArrayofIntArrays,w, backgroundBitmap);

        return backgroundBitmap;
    }

    /**
     * Same CPU stack as stackImagesPreview, but with no aspect-ratio check and with ARGB_8888
     * decoding. Each image is stretched to the background's size whatever its shape.
     */
    public Bitmap stackImages(ArrayList<String> imagePaths, Bitmap backgroundBitmap,RadioGroup qualityRadioGroup)
    {
        Bitmap[] imageBitmaps = new Bitmap[imagePaths.size()];
        ArrayList<int[]> ArrayofIntArrays = new ArrayList<>();

        int w = backgroundBitmap.getWidth();
        int h = backgroundBitmap.getHeight();

        for (int i =0 ; i < imagePaths.size(); i++)
        {
            int[] currentBitmapPixels = new int[w*h];
            imageBitmaps[i] = imagePathToBitmap(imagePaths.get(i), w, h, qualityRadioGroup);
            imageBitmaps[i].getPixels(currentBitmapPixels,0,w,0,0,w,h);
            ArrayofIntArrays.add(currentBitmapPixels);
        }

        int[] backgroundBitmapPixels = new int[w*h];
        backgroundBitmap.getPixels(backgroundBitmapPixels,0,w,0,0,w,h);
        ArrayofIntArrays.add(backgroundBitmapPixels);

        stackImagePixels(ArrayofIntArrays,w, backgroundBitmap);

        return backgroundBitmap;
    }

    /**
     * Chooses the decode config from the radio group: ARGB_8888 for HighQ, RGB_565 for lowQ or
     * anything else. The resized copy keeps the same config.
     */
    public Bitmap imagePathToBitmap_bak(String imagePath , int w, int h, RadioGroup qualityRadioGoup)
    {
        BitmapFactory.Options options = new BitmapFactory.Options();
        switch (qualityRadioGoup.getCheckedRadioButtonId())
        {
            case R.id.HighQ:
                options.inPreferredConfig = Config.ARGB_8888;
                break;

            case R.id.lowQ:
                options.inPreferredConfig = Config.RGB_565;
                break;

            default:
                options.inPreferredConfig = Config.RGB_565;
                break;
        }

        Bitmap bitmap = BitmapFactory.decodeFile(imagePath,options);
        bitmap = bitmapResize(bitmap, w, h,options.inPreferredConfig);
        return bitmap;
    }

    /**
     * Always decodes at full size and resizes to w by h in ARGB_8888; the radio group is not
     * consulted.
     */
    public Bitmap imagePathToBitmap(String imagePath , int w, int h, RadioGroup qualityRadioGoup)
    {
        Config bitmapFormat = Config.ARGB_8888;

        Bitmap bitmap = BitmapFactory.decodeFile(imagePath,new BitmapFactory.Options());
        bitmap = bitmapResize(bitmap, w, h, bitmapFormat);
        return bitmap;
    }

        /**
         * For each pixel index j, takes the maximum of red, green and blue separately across all
         * arrays. One output pixel can therefore mix channels from different frames. The pixel
         * count comes from the first array, so every array must be at least that long.
         */
        public void  stackImagePixels(ArrayList<int[]> ArrayofIntArrays , int w, Bitmap backgroundBitmap)
    {
        int max_r, max_g, max_b;

        for (int j =0; j< ArrayofIntArrays.get(0).length; j++)
        {
            ArrayList<Integer> redplanes = new ArrayList<>();
            ArrayList<Integer> greenplanes = new ArrayList<>();
            ArrayList<Integer> blueplanes = new ArrayList<>();

            for (int i =0 ; i< ArrayofIntArrays.size(); i++)
            {
                int[] currentBitmapPixels = ArrayofIntArrays.get(i);
                redplanes.add((currentBitmapPixels[j] >> 16) & 0xff);
                greenplanes.add((currentBitmapPixels[j] >> 8) & 0xff);
                blueplanes.add(currentBitmapPixels[j] & 0xff);
            }

            // Alpha is dropped: Color.rgb always produces a fully opaque pixel.
            max_r=Collections.max(redplanes);
            max_g=Collections.max(greenplanes);
            max_b=Collections.max(blueplanes);
            // The index j is row-major with stride w, so j%w is x and j/w is y.
            backgroundBitmap.setPixel(j%w,j/w , Color.rgb(max_r,max_g,max_b));
        }

    }

        /**
         * RenderScript stack over file paths with a progress dialog. Each image is decoded,
         * resized to the background's size in ARGB_8888, folded into the running allocation and
         * released before the next one, so only one source image is held at a time.
         */
        public Bitmap stackImages2(ArrayList<String> imagePaths, Bitmap backgroundBitmap, RadioGroup qualityRadioGroup, RenderScript rs, ProgressDialog mProgress)
        {
            Bitmap[] imageBitmaps = new Bitmap[imagePaths.size()];

            int w = backgroundBitmap.getWidth();
            int h = backgroundBitmap.getHeight();

            BitmapFactory.Options options = new BitmapFactory.Options();

            ScriptC_max_filter maxBlendingScript = new ScriptC_max_filter(rs);


            // The first image seeds the running allocation and is decoded again at i = 0 in the
            // loop, so frame 0 is folded against itself.
            imageBitmaps[0] = BitmapFactory.decodeFile(imagePaths.get(0), options);
            imageBitmaps[0] = bitmapResize(imageBitmaps[0], w, h, Config.ARGB_8888);
            Allocation bitmapAlloc1 = Allocation.createFromBitmap(rs, imageBitmaps[0]);
            Allocation outputBitmapAlloc = Allocation.createTyped(rs , bitmapAlloc1.getType());

            for (int i =0 ; i < imagePaths.size(); i++)
            {
                imageBitmaps[i] = BitmapFactory.decodeFile(imagePaths.get(i), options);
                imageBitmaps[i] = bitmapResize(imageBitmaps[i], w, h, Config.ARGB_8888);
                Allocation bitmapAlloci = Allocation.createFromBitmap(rs, imageBitmaps[i]);

                maxBlendingScript.set_extra_alloc(bitmapAlloci);
                maxBlendingScript.forEach_filter_max(bitmapAlloc1, outputBitmapAlloc);

                imageBitmaps[i] = null;
                bitmapAlloci.destroy();
                bitmapAlloc1.copyFrom(outputBitmapAlloc);
                // Progress is the share of images done, truncated. Example: 8 images after i = 2
                // gives 37.
                mProgress.setProgress((int)((float)(i+1)/imagePaths.size()*100f));
            }

            // Writes into backgroundBitmap, whose size and config must match the w by h ARGB_8888
            // allocation type.
            outputBitmapAlloc.copyTo(backgroundBitmap);

            bitmapAlloc1.destroy();
            outputBitmapAlloc.destroy();
            maxBlendingScript.destroy();

            return backgroundBitmap;
        }

    /**
     * Preview version of stackImages2 that first checks each image's aspect ratio against the
     * background, truncated to two decimals as in stackImagesPreview.
     */
    public Bitmap stackImagesPreview2(ArrayList<String> imagePaths, Bitmap backgroundBitmap, RenderScript rs,ProgressDialog mProgress)
    {
        Bitmap[] imageBitmaps = new Bitmap[imagePaths.size()];
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Config.ARGB_8888;

        int w = backgroundBitmap.getWidth();
        int h = backgroundBitmap.getHeight();
        float backgroundAR =  (float)w/h;
        float playerAR = backgroundAR;


        ScriptC_max_filter maxBlendingScript = new ScriptC_max_filter(rs);


        imageBitmaps[0] = BitmapFactory.decodeFile(imagePaths.get(0), options);
        imageBitmaps[0] = bitmapResize(imageBitmaps[0], w, h, Config.ARGB_8888);
        Allocation bitmapAlloc1 = Allocation.createFromBitmap(rs, imageBitmaps[0]);
        Allocation outputBitmapAlloc = Allocation.createTyped(rs , bitmapAlloc1.getType());

        for (int i =0 ; i < imagePaths.size(); i++)
        {
            imageBitmaps[i] = BitmapFactory.decodeFile(imagePaths.get(i),options);
            float imageAR = (float)imageBitmaps[i].getWidth()/imageBitmaps[i].getHeight();
            // On a mismatch, the script and both long-lived allocations are destroyed before
            // returning null. The per-image allocation has not been created yet at this point.
            if((int)(imageAR*100) != (int)(playerAR*100)) {
                bitmapAlloc1.destroy();
                outputBitmapAlloc.destroy();
                maxBlendingScript.destroy();
                return null;
            }
            imageBitmaps[i] = bitmapResize(imageBitmaps[i], w, h, Config.ARGB_8888);
            Allocation bitmapAlloci = Allocation.createFromBitmap(rs, imageBitmaps[i]);

            maxBlendingScript.set_extra_alloc(bitmapAlloci);
            maxBlendingScript.forEach_filter_max(bitmapAlloc1, outputBitmapAlloc);

            imageBitmaps[i] = null;
            bitmapAlloci.destroy();
            bitmapAlloc1.copyFrom(outputBitmapAlloc);
            mProgress.setProgress((int)((float)(i+1)/imagePaths.size()*100f));
        }

        outputBitmapAlloc.copyTo(backgroundBitmap);
        bitmapAlloc1.destroy();
        outputBitmapAlloc.destroy();
        maxBlendingScript.destroy();

        return backgroundBitmap;
    }

    /**
     * desiredAR is taken as height divided by width, as the crop sizes show. A centred crop trims
     * whichever dimension is too long. When the rounded ratios match, the same bitmap instance is
     * returned uncopied.
     */
    public Bitmap getBitmapbyAspectRatio(Bitmap bitmap, float desiredAR)
    {
        Bitmap resultBitmap = null;

        int bitmapAR=(int)(((float)bitmap.getWidth()/bitmap.getHeight())*1000);
        // Inverting desiredAR gives width/height times 1000, the same scale as bitmapAR. Example:
        // desiredAR 0.5625 gives 1777.
        int desiredAR_i= (int) (1000.0f/desiredAR);

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        // Both ratios are truncated to thousandths, so near-equal shapes count as equal and skip
        // cropping.
        if(desiredAR_i==bitmapAR) resultBitmap= bitmap;
        else
        {
            if(desiredAR_i>bitmapAR) // Heigh > Desired heigh -> crop height
            {
                // The target is wider than the image, so the height is trimmed. Example: a
                // 4000x3000 image at 0.5625 keeps 4000x2250, starting at y = 375.
                int cropHeight = (int) (width * desiredAR);
                resultBitmap = Bitmap.createBitmap(bitmap, 0, (bitmap.getHeight() - cropHeight) / 2,
                        width, cropHeight);
            } else if (desiredAR_i < bitmapAR) {
                // The image is wider than the target, so the width is trimmed. Example: a
                // 1920x1080 image at 0.75 keeps 1440x1080, starting at x = 240.
                int cropWidth = (int)(height/desiredAR);
                resultBitmap = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - cropWidth) / 2,0,
                        cropWidth, height);
            }
        }
        return resultBitmap;
    }

    /**
     * Same centred crop as getBitmapbyAspectRatio, but the target is given as desiredW and
     * desiredH. Example: 16 and 9 on a 4000x3000 image gives 4000x2250.
     */
    public Bitmap getBitmapbyAspectRatio_bak(Bitmap bitmap, int desiredW, int desiredH)
    {
        Bitmap resultBitmap = null;

        int bitmapAR=(int)(((float)bitmap.getWidth()/bitmap.getHeight())*1000);
        int desiredAR= (int) (1000.0f * ((float) desiredW / desiredH));

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        if(desiredAR==bitmapAR) resultBitmap= bitmap;
        else
        {
            if(desiredAR>bitmapAR) // Heigh > Desired heigh -> crop height
            {
                int cropHeight = (int) ((float) desiredH / desiredW * width);
                resultBitmap = Bitmap.createBitmap(bitmap, 0, (bitmap.getHeight() - cropHeight) / 2,
                        width, cropHeight);
            } else if (desiredAR < bitmapAR) {
                int cropWidth = (int) ((float) desiredW / desiredH * height);
                resultBitmap = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - cropWidth) / 2,0,
                        cropWidth, height);
            }
        }
        return resultBitmap;
    }
    /**
     * Combines in-memory bitmaps on RenderScript with either the max_filter kernel (useMax) or the
     * mean_filter kernel. Both use the first bitmap's size and allocation type as the running
     * result, and an empty list throws on get(0).
     */
    public Bitmap stackBitmaps_new(ArrayList<Bitmap> imageBitmaps, RenderScript rs, boolean useMax) {
        int w = imageBitmaps.get(0).getWidth();
        int h = imageBitmaps.get(0).getHeight();

        Bitmap outputBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

        if(useMax)
        {
            ScriptC_max_filter maxBlendingScript = new ScriptC_max_filter(rs);

            Allocation bitmapAlloc1 = Allocation.createFromBitmap(rs, imageBitmaps.get(0));
            Allocation outputBitmapAlloc = Allocation.createTyped(rs, bitmapAlloc1.getType());

            for (int i = 0; i < imageBitmaps.size(); i++) {
                Allocation bitmapAlloci = Allocation.createFromBitmap(rs, imageBitmaps.get(i));
                maxBlendingScript.set_extra_alloc(bitmapAlloci);
                maxBlendingScript.forEach_filter_max(bitmapAlloc1, outputBitmapAlloc);
                bitmapAlloci.destroy();
                bitmapAlloc1.copyFrom(outputBitmapAlloc);
            }
            outputBitmapAlloc.copyTo(outputBitmap);
            bitmapAlloc1.destroy();
            outputBitmapAlloc.destroy();
            maxBlendingScript.destroy();
        }
        else {

            ScriptC_mean_filter meanBlendingScript = new ScriptC_mean_filter(rs);

            Allocation bitmapAlloc1 = Allocation.createFromBitmap(rs, imageBitmaps.get(0));
            Allocation outputBitmapAlloc = Allocation.createTyped(rs, bitmapAlloc1.getType());

            // The mean branch starts at index 1, because frame 0 is already the running result.
            for (int i = 1; i < imageBitmaps.size(); i++) {
                Allocation bitmapAlloci = Allocation.createFromBitmap(rs, imageBitmaps.get(i));
                meanBlendingScript.set_extra_alloc(bitmapAlloci);
                // num_frames is set to i, which equals the number of frames already folded into
                // the running result. It must be set before each forEach call.
                meanBlendingScript.set_num_frames(i);
                meanBlendingScript.forEach_filter_mean(bitmapAlloc1, outputBitmapAlloc);
                bitmapAlloci.destroy();
                bitmapAlloc1.copyFrom(outputBitmapAlloc);
            }
            outputBitmapAlloc.copyTo(outputBitmap);
            bitmapAlloc1.destroy();
            outputBitmapAlloc.destroy();
            meanBlendingScript.destroy();


        }

        return outputBitmap;
    }


}
