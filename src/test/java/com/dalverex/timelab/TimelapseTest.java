/*
 * Tests the plain timelapse flow in Robolectric. It covers picking photos in MainActivity and
 * their sorting by EXIF time, the checks that turn a pick away, the render screen's preview and
 * encode, reverse order and the premium resolution choice. Each test registers an AVC encoder that
 * passes frames through, so an output's byte length counts its frames. The helpers write gray
 * photos, hand MainActivity a picker result as if it came back from the picker, open the render
 * screen on a given photo list and wait for the next started activity.
 */
package com.dalverex.timelab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.widget.RadioButton;
import android.widget.ToggleButton;
import android.widget.VideoView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class TimelapseTest {
    // One 1280x720 frame in YUV 4:2:0; the registered encoder hands each frame on as its sample.
    private static final int FRAME_BYTES = 1280 * 720 * 3 / 2;

    @Before
    public void setUp() {
        TestSupport.resetState();
        // The buffers hold one 1280x720 frame, so smaller 960x720 frames (1,036,800 bytes) fit as
        // well.
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(FRAME_BYTES, FRAME_BYTES, (in, out) -> out.put(in)));
    }

    /** 16:9 photos taken a second apart, in time order; the one at noTimestamp has no EXIF DateTime. */
    private static List<Uri> photos(int count, int noTimestamp) throws IOException {
        // The default height of 180 makes 320x180, a 16:9 photo.
        return photos(count, noTimestamp, 180);
    }

    /** Photos 320 wide, each a grey a step lighter than the one before. */
    private static List<Uri> photos(int count, int noTimestamp, int height) throws IOException {
        List<Uri> uris = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // The time counts seconds from 10:00:00, so photo 75 would get "10:01:15". A null time
            // makes writePhoto leave out the EXIF DateTime.
            String dateTime = i == noTimestamp ? null : String.format("2026:03:01 10:%02d:%02d", i / 60, i % 60);
            // The gray level is i * 12, so photo 0 is black and photo 19 is 228.
            uris.add(TestSupport.writePhoto("photo" + i + ".jpg", TestSupport.solid(320, height, Color.rgb(i * 12, i * 12, i * 12)), dateTime));
        }
        return uris;
    }

    /** Opens MainActivity from the home screen and hands it the picker's result. */
    private static MainActivity pickResult(Intent data) {
        // The home screen opens first with storage granted, as a user would reach MainActivity
        // from it.
        TestSupport.launchHome(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.selectImgBtn).performClick();
        // The select button's click starts the picker; its intent goes back to MainActivity with
        // RESULT_OK and the given data, which may be null.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK, data);
        return main;
    }

    /** The picker's result for several photos at once. */
    private static MainActivity pick(List<Uri> uris) {
        // The clip's first item comes from newRawUri and the rest are added in list order, so the
        // pick keeps the order given.
        ClipData clip = ClipData.newRawUri("photos", uris.get(0));
        for (Uri uri : uris.subList(1, uris.size())) clip.addItem(new ClipData.Item(uri));
        Intent data = new Intent();
        data.setClipData(clip);
        return pickResult(data);
    }

    private static VideoRenderActivity openRenderScreen(List<Uri> uris) {
        TestSupport.launchHome(true);
        MainActivity.imageArray.addAll(uris);
        return Robolectric.buildActivity(VideoRenderActivity.class).setup().get();
    }

    /**
     * Consumes the intent, so a second call waits for a further start.
     */
    private static Intent waitForNextActivity(Activity activity) throws InterruptedException {
        TestSupport.waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    private static byte[] renderPreview(VideoRenderActivity render) throws Exception {
        render.findViewById(R.id.preview_btn).performClick();
        // The preview intent names the encoded file in video_path, and the helper reads it whole.
        try (FileInputStream in = new FileInputStream(waitForNextActivity(render).getStringExtra("video_path"))) {
            return in.readAllBytes();
        }
    }

    @Test
    public void picksAreOrderedByExifTimeForTheRenderScreen() throws Exception {
        List<Uri> inTimeOrder = photos(20, -1);
        List<Uri> shuffled = new ArrayList<>(inTimeOrder);
        // A fixed seed gives the same shuffled order every run.
        Collections.shuffle(shuffled, new Random(7));

        // /proc/self/fd lists this process's open file descriptors. The check after the pick fails
        // if one is left open for each of the 20 photos.
        int openFiles = new File("/proc/self/fd").list().length;
        MainActivity main = pick(shuffled);

        assertEquals(VideoRenderActivity.class.getName(), waitForNextActivity(main).getComponent().getClassName());
        assertTrue("a descriptor is left open per photo", new File("/proc/self/fd").list().length < openFiles + shuffled.size());
        assertEquals(inTimeOrder, MainActivity.imageArray);
    }

    @Test
    public void tooFewPhotosOrAMissingTimestampOpenNothing() throws Exception {
        // Nineteen photos are turned away at once, so the toast can be checked without waiting.
        MainActivity main = pick(photos(19, -1));
        assertEquals("Please select at least 20 images", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());

        // Photo 5 has no EXIF time, and its toast comes only after background work, hence the
        // wait.
        MainActivity second = pick(photos(20, 5));
        TestSupport.waitUntil(() -> "Please select photos that contain timestamp in EXIF".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(second).getNextStartedActivity());

        // A single photo comes back through setData with no clip, and null data gives a third
        // message.
        pickResult(new Intent().setData(photos(1, -1).get(0)));
        assertEquals("Please select at least 20 photos", ShadowToast.getTextOfLatestToast());
        pickResult(null);
        assertEquals("please select multiple images", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void previewEncodesOneFramePerPhotoAt720pAndPlaysIt() throws Exception {
        VideoRenderActivity render = openRenderScreen(photos(20, -1));
        render.findViewById(R.id.preview_btn).performClick();

        Intent previewIntent = waitForNextActivity(render);
        assertEquals(preview.class.getName(), previewIntent.getComponent().getClassName());
        String path = previewIntent.getStringExtra("video_path");
        assertEquals(20L * FRAME_BYTES, new File(path).length());

        preview player = Robolectric.buildActivity(preview.class, previewIntent).setup().get();
        VideoView videoView = player.findViewById(R.id.videoViewPreview);
        assertEquals(path, shadowOf(videoView).getVideoPath());
        assertTrue(videoView.isPlaying());
        // A height above zero shows that the VideoView has been laid out.
        assertTrue(videoView.getHeight() > 0);
    }

    @Test
    public void fourByThreePhotosRenderAt960x720() throws Exception {
        // A 320x240 photo is 4:3, so frames are 960x720, and 20 frames are 20 x 1,036,800 =
        // 20,736,000 bytes.
        assertEquals(20L * 960 * 720 * 3 / 2, renderPreview(openRenderScreen(photos(20, -1, 240))).length);
    }

    @Test
    public void reverseRendersTheLastPhotoFirst() throws Exception {
        VideoRenderActivity render = openRenderScreen(photos(20, -1));
        ((ToggleButton) render.findViewById(R.id.reverseToggle)).setChecked(true);

        byte[] video = renderPreview(render);

        // Frame 0 comes from photo 19, gray 228, and frame 19 from photo 0, black. The thresholds
        // leave room for JPEG and color conversion losses.
        int centre = 360 * 1280 + 640;
        assertTrue((video[centre] & 0xff) > 200);
        assertTrue((video[19 * FRAME_BYTES + centre] & 0xff) < 30);
    }

    @Test
    public void encodeWritesTheVideoIntoDcimAndOpensTheList() throws Exception {
        VideoRenderActivity render = openRenderScreen(photos(20, -1));
        render.findViewById(R.id.encode).performClick();

        assertEquals(ActivityVideoList.class.getName(), waitForNextActivity(render).getComponent().getClassName());
        // The encoded video goes into DCIM/TimeLab under external storage. It is the only file
        // there, named with the VID_timelab_ prefix and holding 20 frames.
        File[] videos = new File(Environment.getExternalStorageDirectory(), "DCIM/TimeLab").listFiles();
        assertEquals(1, videos.length);
        assertTrue(videos[0].getName().startsWith("VID_timelab_"));
        assertEquals(20L * FRAME_BYTES, videos[0].length());
    }

    @Test
    public void aFreeUsersPremiumChoiceShowsTheDialogAndGoesBackTo720p() throws Exception {
        VideoRenderActivity render = openRenderScreen(photos(20, -1));
        render.findViewById(R.id.reso4K).performClick();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Premium features", shadowOf(dialog).getTitle());
        // Choosing 4K as a free user shows the dialog and checks the 720 option again.
        assertTrue(((RadioButton) render.findViewById(R.id.reso720)).isChecked());
    }
}
