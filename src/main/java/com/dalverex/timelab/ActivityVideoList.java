package com.dalverex.timelab;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.provider.MediaStore;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

/**
 * Lists the videos (.mp4) and photos (.jpg) saved in MainActivity0.appDirectory, newest first.
 */
public class ActivityVideoList extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_list);

        ArrayList<String> titles = new ArrayList<>();
        ArrayList<String> dates = new ArrayList<>();
        ArrayList<String> lengths = new ArrayList<>();
        ArrayList<Bitmap> bitmaps = new ArrayList<>();

        File[] files = MainActivity0.appDirectory.listFiles((dir, name) -> name.endsWith(".mp4") || name.endsWith(".jpg"));
        if (files != null) {
            Arrays.sort(files, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
            for (File file : files) {
                String path = file.getAbsolutePath();
                titles.add(path);
                dates.add(DateFormat.getDateTimeInstance().format(new Date(file.lastModified())));
                if (path.endsWith(".mp4")) {
                    lengths.add(getVideoLength(path));
                    bitmaps.add(ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND));
                } else {
                    lengths.add("");
                    bitmaps.add(new BitmapClass().decodeSampledBitmapFromResource(getResources(), path, 96, 96));
                }
            }
        }

        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new RecyclerViewAdapter(this, titles, dates, lengths, bitmaps));
    }

    /**
     * The duration as m:ss, or empty when it can't be read.
     */
    private String getVideoLength(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (duration == null) return "";
            long seconds = Long.parseLong(duration) / 1000;
            return String.format("%d:%02d", seconds / 60, seconds % 60);
        } catch (RuntimeException e) {
            return "";
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }
}
