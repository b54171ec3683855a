package com.dalverex.timelab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class EditTest {

    @Before
    public void setUp() {
        TestSupport.resetState();
    }

    private static EditActivity openEdit() throws Exception {
        MainActivity.imageArray.add(TestSupport.writePhoto("edit.jpg", TestSupport.solid(320, 180, Color.GRAY), "2026:03:01 10:00:00"));
        return Robolectric.buildActivity(EditActivity.class).setup().get();
    }

    @Test
    public void freeUserSetsContrastAndNextHandsTheValuesOn() throws Exception {
        TestSupport.launchHome(true);
        EditActivity edit = openEdit();
        assertTrue(edit.findViewById(R.id.preview).getHeight() > 0);

        edit.findViewById(R.id.contrast).performClick();
        ((SeekBar) edit.findViewById(R.id.seekBar)).setProgress(150);
        assertEquals("1.5", ((TextView) edit.findViewById(R.id.textView8)).getText().toString());
        edit.findViewById(R.id.next).performClick();

        assertEquals(0f, VideoRenderActivity.brightness, 0f);
        assertEquals(1.5f, VideoRenderActivity.contrast, 0f);
        assertEquals(1.0f, VideoRenderActivity.saturation, 0f);
        assertTrue(VideoRenderActivity.is_edited);

        edit.findViewById(R.id.reset).performClick();
        assertEquals("1.0", ((TextView) edit.findViewById(R.id.textView8)).getText().toString());

        edit.findViewById(R.id.highlight).performClick();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void premiumUserSetsSaturation() throws Exception {
        TestSupport.launchPremiumHome();
        EditActivity edit = openEdit();

        edit.findViewById(R.id.saturation).performClick();
        ((SeekBar) edit.findViewById(R.id.seekBar)).setProgress(50);
        edit.findViewById(R.id.next).performClick();

        assertEquals(0.5f, VideoRenderActivity.saturation, 0f);
        assertEquals(1.0f, VideoRenderActivity.contrast, 0f);
    }

    @Test
    public void aFreeUsersEditedFrameCarriesTheWatermarkBottomRight() throws Exception {
        TestSupport.launchHome(true);
        VideoRenderActivity render = Robolectric.buildActivity(VideoRenderActivity.class).create().get();

        Bitmap frame = render.getEditedBitmap(TestSupport.solid(1280, 720, Color.BLACK), 0f, 1f, 1f, 0f, 5000f, 1f);

        assertEquals(Color.WHITE, frame.getPixel(1279, 719));
        assertEquals(Color.BLACK, frame.getPixel(0, 0));
    }
}
