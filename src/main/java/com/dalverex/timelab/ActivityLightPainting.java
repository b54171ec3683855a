package com.dalverex.timelab;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.renderscript.RenderScript;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

/**
 * Turns light painting on or off and sets how many neighbouring frames are stacked. The preview
 * stacks the first stackFrames photos the way VideoRenderActivity renders them. The extras
 * is_portrait, width and height give the preview resolution.
 */
public class ActivityLightPainting extends AppCompatActivity {
    private boolean isPortrait;
    private int width, height;
    private RenderScript rs;
    private ImageView imageViewPreview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_light_painting);

        isPortrait = getIntent().getBooleanExtra("is_portrait", false);
        width = getIntent().getIntExtra("width", 1280);
        height = getIntent().getIntExtra("height", 720);
        rs = RenderScript.create(this);

        imageViewPreview = findViewById(R.id.lightPaintingPreview);
        ToggleButton toggleLightPainting = findViewById(R.id.lightPaintingToggle);
        SeekBar seekBarStackFrames = findViewById(R.id.stackFramesSeekBar);
        TextView textStackFrames = findViewById(R.id.stackFramesText);

        toggleLightPainting.setChecked(VideoRenderActivity.light_painting);
        toggleLightPainting.setOnCheckedChangeListener((button, isChecked) -> VideoRenderActivity.light_painting = isChecked);

        // The seek bar runs from 0, so its progress is the number of frames above minStackFrame.
        seekBarStackFrames.setMax(VideoRenderActivity.maxStackFrame - VideoRenderActivity.minStackFrame);
        seekBarStackFrames.setProgress(VideoRenderActivity.stackFrames - VideoRenderActivity.minStackFrame);
        textStackFrames.setText(String.valueOf(VideoRenderActivity.stackFrames));
        seekBarStackFrames.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                VideoRenderActivity.stackFrames = progress + VideoRenderActivity.minStackFrame;
                textStackFrames.setText(String.valueOf(VideoRenderActivity.stackFrames));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            // Stacking decodes every frame, so the preview is rendered once the slider is let go.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                showPreview();
            }
        });
        showPreview();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        rs.destroy();
    }

    private void showPreview() {
        BitmapClass bitmapClass = new BitmapClass();
        float aspectRatio = isPortrait ? 1 / VideoRenderActivity.aspect_ratio : VideoRenderActivity.aspect_ratio;
        ArrayList<Bitmap> frames = new ArrayList<>();
        for (int i = 0; i < Math.min(VideoRenderActivity.stackFrames, MainActivity.imageArray.size()); i++) {
            Bitmap bitmap = BitmapClass.getBitmapFromUri(getContentResolver(), MainActivity.imageArray.get(i));
            frames.add(bitmapClass.bitmapResize(bitmapClass.getBitmapbyAspectRatio(bitmap, aspectRatio), width, height, Bitmap.Config.ARGB_8888));
        }
        imageViewPreview.setImageBitmap(bitmapClass.stackBitmaps(frames, rs));
    }
}
