/*
 * Tests ActivityVideoList on files written into MainActivity0.appDirectory. It covers which files
 * become rows, their newest-first order and lengths, delete after confirmation, the share and view
 * intents with readable content URIs, and a failed gallery insert. Each setUp empties DCIM/TimeLab
 * in the shared storage folder and launches the home screen. openList lays out the RecyclerView so
 * that rows can be reached by position, and it sets the list field that readAll and the intent
 * checks use.
 */
package com.dalverex.timelab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

@RunWith(RobolectricTestRunner.class)
public class VideoListTest {
    // As on a device, one external storage for the whole run with DCIM inside it: the file provider
    // keeps the first root it sees.
    private static Path storage;
    /**
     * Set by openList; readAll and the started-intent checks need it, so openList must run first.
     */
    private ActivityVideoList list;

    @Before
    public void setUp() throws IOException {
        TestSupport.resetState();
        // Static, so the folder is made once and kept for every later test.
        if (storage == null) storage = Files.createTempDirectory("storage");
        ShadowEnvironment.setExternalStorageDirectory(storage);
        ShadowEnvironment.setExternalStoragePublicDirectory(storage);
        // On the first run the folder does not exist yet and listFiles gives null.
        File[] left = storage.resolve("DCIM/TimeLab").toFile().listFiles();
        if (left != null) for (File file : left) file.delete();
        TestSupport.launchHome(true);
    }

    /**
     * A .jpg name gets a real 64x48 green JPEG; any other name gets 16 zero bytes, the length that
     * the share and view tests read back. The modified time is what the list sorts by.
     */
    private static File saved(String name, long modified) throws IOException {
        File file = new File(MainActivity0.appDirectory, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            if (name.endsWith(".jpg")) TestSupport.solid(64, 48, Color.GREEN).compress(Bitmap.CompressFormat.JPEG, 90, out);
            else out.write(new byte[16]);
        }
        file.setLastModified(modified);
        return file;
    }

    private RecyclerView openList() {
        list = Robolectric.buildActivity(ActivityVideoList.class).setup().get();
        RecyclerView recyclerView = list.findViewById(R.id.recyclerView);
        // RecyclerView creates row holders only when laid out. 320x470 gives room for the rows
        // these tests look at.
        recyclerView.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(470, View.MeasureSpec.EXACTLY));
        recyclerView.layout(0, 0, 320, 470);
        return recyclerView;
    }

    private static RecyclerViewAdapter.ViewHolder row(RecyclerView recyclerView, int position) {
        // Gives null for a position with no laid-out row.
        return (RecyclerViewAdapter.ViewHolder) recyclerView.findViewHolderForAdapterPosition(position);
    }

    @Test
    public void listsVideosAndPhotosNewestFirst() throws Exception {
        // Times rise from 1,000,000 to 4,000,000 ms. notes.txt is newest but not a video or photo,
        // so three rows remain, newest first.
        File older = saved("VID_timelab_1.mp4", 1_000_000L);
        saved("IMG_timelab_2.jpg", 2_000_000L);
        saved("VID_timelab_20260301100000.mp4", 3_000_000L);
        saved("notes.txt", 4_000_000L);
        // A duration of 65,000 ms is 65 s and shows as 1:05; the newest video has no duration and
        // shows an empty length.
        ShadowMediaMetadataRetriever.addMetadata(older.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "65000");

        RecyclerView recyclerView = openList();

        assertEquals(3, recyclerView.getAdapter().getItemCount());
        assertEquals("VID_timelab_20260301100000.mp4", row(recyclerView, 0).vidTitle.getText().toString());
        // The title ends at or before the share button's left edge, so the two do not overlap.
        assertTrue(row(recyclerView, 0).vidTitle.getRight() <= row(recyclerView, 0).itemView.findViewById(R.id.share).getLeft());
        assertEquals("IMG_timelab_2.jpg", row(recyclerView, 1).vidTitle.getText().toString());
        assertEquals("VID_timelab_1.mp4", row(recyclerView, 2).vidTitle.getText().toString());
        assertEquals("", row(recyclerView, 0).vidLength.getText().toString());
        assertEquals("1:05", row(recyclerView, 2).vidLength.getText().toString());
    }

    @Test
    public void deleteThenOkRemovesTheFileAndItsRow() throws Exception {
        File video = saved("VID_timelab_1.mp4", 1_000_000L);
        saved("VID_timelab_2.mp4", 2_000_000L);
        RecyclerView recyclerView = openList();

        // Row 1 is the older file, VID_timelab_1.mp4, modified at 1,000,000 against 2,000,000.
        row(recyclerView, 1).imgDelete.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();

        assertFalse(video.exists());
        assertEquals(1, recyclerView.getAdapter().getItemCount());
    }

    @Test
    public void shareOfAVideoOffersItsStream() throws Exception {
        saved("VID_timelab_1.mp4", 1_000_000L);
        RecyclerView recyclerView = openList();

        row(recyclerView, 0).imgShare.performClick();

        // The share goes through a chooser whose EXTRA_INTENT holds the ACTION_SEND intent.
        Intent chooser = shadowOf(list).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("video/mp4", share.getType());
        // The stream reads back the 16 bytes that saved wrote, and the read grant lets a receiving
        // app open it.
        assertEquals(16, readAll(share.getParcelableExtra(Intent.EXTRA_STREAM)).length);
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void tappingARowOpensTheVideoForAPlayer() throws Exception {
        saved("VID_timelab_1.mp4", 1_000_000L);
        RecyclerView recyclerView = openList();

        row(recyclerView, 0).parentLayout.performClick();

        Intent open = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("video/mp4", open.getType());
        assertEquals(16, readAll(open.getData()).length);
        assertTrue((open.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void aPhotoTheGalleryRefusesIsSharedWithNoStream() throws Exception {
        saved("IMG_timelab_1.jpg", 1_000_000L);
        RecyclerView recyclerView = openList();
        // Writes to this MediaStore URI are dropped and close throws, so putting the photo into
        // the gallery fails.
        shadowOf(list.getContentResolver()).registerOutputStream(Uri.parse("content://media/external/images/media/1"), new OutputStream() {
            @Override
            public void write(int b) {
            }

            @Override
            public void close() throws IOException {
                throw new IOException("No space left on device");
            }
        });

        row(recyclerView, 0).imgShare.performClick();

        Intent share = shadowOf(list).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The share still starts but carries no stream, and a toast reports the failed gallery
        // insert.
        assertNull(share.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("Could not add the image to the gallery", ShadowToast.getTextOfLatestToast());
    }

    private byte[] readAll(Uri uri) throws IOException {
        // Uses the list screen's resolver, which serves the content URIs in the tested intents.
        try (InputStream in = list.getContentResolver().openInputStream(uri)) {
            return in.readAllBytes();
        }
    }

    @Test
    public void anEmptyFolderShowsNoRows() {
        // setUp emptied DCIM/TimeLab, so no rows.
        assertEquals(0, openList().getAdapter().getItemCount());
    }
}
