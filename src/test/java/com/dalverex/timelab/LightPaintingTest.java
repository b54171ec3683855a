/*
 * Tests light painting end to end in Robolectric. The path starts at the render screen's light
 * trail button, goes through ActivityLightPainting's preview, toggle and frame count, and ends
 * with BitmapClass's stacking, a stacked preview encode and the dialogs a free user gets. The app
 * keeps its choices in static fields such as VideoRenderActivity.light_painting,
 * VideoRenderActivity.stackFrames and MainActivity.imageArray. So each test starts from
 * TestSupport.resetState and then sets only the fields it needs. Photos are small generated JPEGs
 * with EXIF times, so their order is fixed.
 */
package com.dalverex.timelab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.renderscript.RenderScript;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.ToggleButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LightPaintingTest {
    /**
     * One 1280x720 frame in YUV 4:2:0. That is 921,600 luma bytes plus two chroma planes of a
     * quarter that size each, 1,382,400 bytes in all.
     */
    private static final int FRAME_BYTES = 1280 * 720 * 3 / 2;

    @Before
    public void setUp() {
        // Static fields such as imageArray and light_painting would otherwise keep what an earlier
        // test left in them.
        TestSupport.resetState();
    }

    /** A dark 16:9 photo, with a white spot around (x, y) of its 320x180 pixels unless x is negative. */
    private static Uri photo(int index, int x, int y) throws Exception {
        Bitmap bitmap = TestSupport.solid(320, 180, Color.BLACK);
        // The x >= 0 test sits in the outer loop's condition, so a negative x paints nothing and
        // the photo stays all black.
        for (int dy = -8; x >= 0 && dy < 8; dy++) {
            for (int dx = -8; dx < 8; dx++) bitmap.setPixel(x + dx, y + dy, Color.WHITE);
        }
        return TestSupport.writePhoto("lp" + index + ".jpg", bitmap, "2026:03:01 10:00:0" + index);
    }

    /**
     * Each white pixel is a row-major index: in an 8-wide frame, 20 is column 20 % 8 = 4 of row 20
     * / 8 = 2.
     */
    private static Bitmap frame(int width, int height, int... whitePixels) {
        Bitmap bitmap = TestSupport.solid(width, height, Color.BLACK);
        for (int pixel : whitePixels) bitmap.setPixel(pixel % width, pixel / width, Color.WHITE);
        return bitmap;
    }

    /**
     * Photo 0 is dark and photo 1 has its spot at the centre, (160, 90). The 320x180 photos are
     * 16:9, so the render screen asks for 1280x720.
     */
    @Test
    public void premiumUserTurnsItOnWithFiveFramesAndSeesTheSpot() throws Exception {
        TestSupport.launchPremiumHome();
        MainActivity.imageArray.addAll(Arrays.asList(photo(0, -1, 0), photo(1, 160, 90)));
        ActivityController<VideoRenderActivity> renderController = Robolectric.buildActivity(VideoRenderActivity.class).setup();
        VideoRenderActivity render = renderController.get();

        render.findViewById(R.id.lightTrailButton).performClick();
        Intent intent = shadowOf(render).getNextStartedActivity();
        assertEquals(ActivityLightPainting.class.getName(), intent.getComponent().getClassName());
        assertEquals(1280, intent.getIntExtra("width", 0));
        assertEquals(720, intent.getIntExtra("height", 0));

        ActivityLightPainting lightPainting = Robolectric.buildActivity(ActivityLightPainting.class, intent).setup().get();
        // The spot at (160, 90) lands at (640, 360) once 320x180 is scaled four times up to
        // 1280x720. Photo 0 has no spot, so a bright centre shows that photo 1 reaches the
        // preview, while (100, 100) stays dark.
        Bitmap preview = ((BitmapDrawable) ((ImageView) lightPainting.findViewById(R.id.lightPaintingPreview)).getDrawable()).getBitmap();
        assertTrue(Color.red(preview.getPixel(640, 360)) > 200);
        assertTrue(Color.red(preview.getPixel(100, 100)) < 50);

        ((ToggleButton) lightPainting.findViewById(R.id.lightPaintingToggle)).performClick();
        ((SeekBar) lightPainting.findViewById(R.id.stackFramesSeekBar)).setProgress(5 - VideoRenderActivity.minStackFrame);
        // The seek bar's progress counts from VideoRenderActivity.minStackFrame, so setting
        // progress to 5 minus that minimum selects five frames, and the toggle and bar write
        // straight into the static fields.
        assertTrue(VideoRenderActivity.light_painting);
        assertEquals(5, VideoRenderActivity.stackFrames);

        // Pausing and resuming the render screen shows that it restyles the light trail button
        // from the static setting when it comes back.
        renderController.pause().resume();
        assertEquals(Typeface.BOLD, ((Button) render.findViewById(R.id.lightTrailButton)).getTypeface().getStyle());
    }

    /**
     * A 180x320 photo is upright, so the intent carries is_portrait and the 720 and 1280 sides
     * swapped against the landscape case.
     */
    @Test
    public void portraitPhotosHandOnTheUprightSize() throws Exception {
        TestSupport.launchPremiumHome();
        MainActivity.imageArray.add(TestSupport.writePhoto("upright.jpg", TestSupport.solid(180, 320, Color.BLACK), "2026:03:01 10:00:00"));
        VideoRenderActivity render = Robolectric.buildActivity(VideoRenderActivity.class).setup().get();

        render.findViewById(R.id.lightTrailButton).performClick();

        Intent intent = shadowOf(render).getNextStartedActivity();
        assertTrue(intent.getBooleanExtra("is_portrait", false));
        assertEquals(720, intent.getIntExtra("width", 0));
        assertEquals(1280, intent.getIntExtra("height", 0));
    }

    /**
     * Both frames use only black and white, so whatever blend stackBitmaps applies must keep
     * pixels 3, 20 and 63 white and leave the other 61 black.
     */
    @Test
    public void stackingKeepsEverySpotAndTheMeanFilterAverages() {
        // Both stacking methods take the RenderScript context created here from the test
        // application.
        RenderScript rs = RenderScript.create(RuntimeEnvironment.getApplication());
        BitmapClass bitmapClass = new BitmapClass();

        Bitmap stacked = bitmapClass.stackBitmaps(new ArrayList<>(Arrays.asList(frame(8, 8, 3), frame(8, 8, 20), frame(8, 8, 63))), rs);
        int[] pixels = new int[64];
        stacked.getPixels(pixels, 0, 8, 0, 0, 8, 8);
        for (int i = 0; i < 64; i++) assertEquals(i == 3 || i == 20 || i == 63 ? Color.WHITE : Color.BLACK, pixels[i]);

        // With its third argument false, stackBitmaps_new averages per channel: (100+200)/2 = 150,
        // (50+150)/2 = 100, (0+40)/2 = 20.
        Bitmap mean = bitmapClass.stackBitmaps_new(new ArrayList<>(Arrays.asList(
                TestSupport.solid(4, 4, Color.rgb(100, 50, 0)), TestSupport.solid(4, 4, Color.rgb(200, 150, 40)))), rs, false);
        assertEquals(Color.rgb(150, 100, 20), mean.getPixel(2, 2));
    }

    @Test
    public void previewRenderStacksNeighbouringFrames() throws Exception {
        // This test registers its own encoder. Input and output buffers hold one frame each, and
        // the encoder copies input to output, so the video file is the raw frames back to back.
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(FRAME_BYTES, FRAME_BYTES, (in, out) -> out.put(in)));
        TestSupport.launchPremiumHome();
        List<Uri> photos = new ArrayList<>(Arrays.asList(photo(0, 160, 90)));
        for (int i = 1; i < 5; i++) photos.add(photo(i, -1, 0));
        MainActivity.imageArray.addAll(photos);
        // Set directly, which skips the premium toggle screen; stackFrames keeps the 3 given by
        // resetState.
        VideoRenderActivity.light_painting = true;
        VideoRenderActivity render = Robolectric.buildActivity(VideoRenderActivity.class).setup().get();

        render.findViewById(R.id.preview_btn).performClick();
        // The render runs in the background; waitUntil keeps idling the main looper until the
        // preview screen has been started.
        TestSupport.waitUntil(() -> shadowOf(render).peekNextStartedActivity() != null);

        // Windows of 3 frames: the first three hold photo 0 and its spot, then two tail frames.
        byte[] video;
        try (FileInputStream in = new FileInputStream(shadowOf(render).getNextStartedActivity().getStringExtra("video_path"))) {
            video = in.readAllBytes();
        }
        assertEquals(6L * FRAME_BYTES, video.length);
        // In each frame the Y plane comes first, one byte per pixel in rows of 1280, so this
        // offset is the luma of pixel (640, 360).
        int centre = 360 * 1280 + 640;
        for (int i = 0; i < 6; i++) {
            int luma = video[i * FRAME_BYTES + centre] & 0xff;
            assertTrue("frame " + i + " luma " + luma, i < 3 ? luma > 200 : luma < 50);
        }
    }

    /**
     * No purchase is recorded, so this is the free user, still with storage granted.
     */
    @Test
    public void freeUserGetsTheDemoDialogThenThePremiumDialog() throws Exception {
        TestSupport.launchHome(true);
        MainActivity.imageArray.add(photo(0, -1, 0));
        VideoRenderActivity render = Robolectric.buildActivity(VideoRenderActivity.class).setup().get();

        render.findViewById(R.id.lightTrailButton).performClick();
        AlertDialog demo = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Light Painting Mode (Premium)", shadowOf(demo).getTitle());
        assertNull(shadowOf(render).getNextStartedActivity());

        demo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets work posted to the main looper run before the newest dialog is looked up again.
        TestSupport.idle();
        assertEquals("Premium features", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }
}
