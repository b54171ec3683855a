/*
 * Plays the video whose file path arrives in the video_path extra, with standard playback
 * controls, and loads a banner ad only when the premium purchase flag is false.
 */
package com.dalverex.timelab;

import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class preview extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview);

        Bundle bundle = getIntent().getExtras();
        // VideoRenderActivity passes the preview file it has just written in app-specific storage.
        String video_path = bundle.getString("video_path");

        AdView mAdView = findViewById(R.id.adView);
        VideoView videoView = findViewById(R.id.videoViewPreview);

        videoView.setVideoPath(video_path);
        videoView.setMediaController(new MediaController(this));
        videoView.requestFocus();
        videoView.start();

        if (!MainActivity0.isPremiumPurchased)mAdView.loadAd(new AdRequest.Builder().build());
    }
}
