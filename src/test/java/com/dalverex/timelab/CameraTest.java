package com.dalverex.timelab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.exifinterface.media.ExifInterface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CameraTest {
    private ActivityController<CameraActivity> controller;
    private CameraActivity cameraActivity;

    @Before
    public void setUp() {
        TestSupport.resetState();
        TestSupport.launchHome(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        controller = Robolectric.buildActivity(CameraActivity.class).setup();
        cameraActivity = controller.get();
    }

    private File[] savedPhotos() {
        File[] photos = MainActivity0.appDirectory.listFiles((dir, name) -> name.startsWith("IMG_timelab_"));
        Arrays.sort(photos);
        return photos;
    }

    /** An NV21 frame of one grey level, for the camera's preview size. */
    private static byte[] frame(Camera.Size size, int luma) {
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(nv21, 0, size.width * size.height, (byte) luma);
        Arrays.fill(nv21, size.width * size.height, nv21.length, (byte) 128);
        return nv21;
    }

    @Test
    public void startSavesAFrameEachIntervalUntilStop() throws Exception {
        Camera camera = ReflectionHelpers.getField(cameraActivity, "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        Button startStop = cameraActivity.findViewById(R.id.startStop);
        ((EditText) cameraActivity.findViewById(R.id.interval)).setText("1");

        startStop.performClick();
        TestSupport.idle();
        shadowOf(camera).invokePreviewCallback(frame(size, 16));
        Thread.sleep(1100); // photos are named to the second
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        shadowOf(camera).invokePreviewCallback(frame(size, 235));

        assertEquals("2", ((TextView) cameraActivity.findViewById(R.id.imageCount)).getText().toString());
        startStop.performClick();
        assertEquals("Start", startStop.getText().toString());
        shadowOf(camera).invokePreviewCallback(frame(size, 235));

        File[] photos = savedPhotos();
        assertEquals(2, photos.length);
        Bitmap dark = BitmapFactory.decodeFile(photos[0].getPath());
        Bitmap light = BitmapFactory.decodeFile(photos[1].getPath());
        assertEquals(size.width, dark.getWidth());
        assertEquals(16, Color.red(dark.getPixel(10, 10)), 6);
        assertEquals(235, Color.red(light.getPixel(10, 10)), 6);
        for (File photo : photos) {
            assertTrue(new ExifInterface(photo.getPath()).getAttribute(ExifInterface.TAG_DATETIME).matches("\\d{4}:\\d\\d:\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        }
    }

    @Test
    public void anEmptyIntervalIsRefused() {
        ((EditText) cameraActivity.findViewById(R.id.interval)).setText("");
        cameraActivity.findViewById(R.id.startStop).performClick();
        TestSupport.idle();

        assertEquals("Please enter an interval of at least 1 second", ShadowToast.getTextOfLatestToast());
        assertEquals("Start", ((Button) cameraActivity.findViewById(R.id.startStop)).getText().toString());
        assertEquals(0, savedPhotos().length);
    }

    @Test
    public void leavingTheScreenStopsTheCaptureAndReleasesTheCamera() {
        Camera camera = ReflectionHelpers.getField(cameraActivity, "camera");
        cameraActivity.findViewById(R.id.startStop).performClick();
        controller.pause();

        assertTrue(shadowOf(camera).isReleased());
        assertEquals("Start", ((Button) cameraActivity.findViewById(R.id.startStop)).getText().toString());
    }
}
