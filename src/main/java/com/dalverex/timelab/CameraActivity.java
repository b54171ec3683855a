package com.dalverex.timelab;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.exifinterface.media.ExifInterface;

import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Shows the camera preview and takes a timelapse: every interval one preview frame is saved as a
 * JPEG in MainActivity0.appDirectory, with its capture time in EXIF DateTime.
 */
public class CameraActivity extends AppCompatActivity implements SurfaceHolder.Callback {
    private Camera camera;
    private SurfaceHolder surfaceHolder;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean isCapturing = false;
    private int intervalSeconds;
    private int imagesTaken;
    private EditText editTextInterval;
    private Button buttonStartStop;
    private TextView textViewCount;

    private final Runnable captureFrame = new Runnable() {
        @Override
        public void run() {
            camera.setOneShotPreviewCallback(CameraActivity.this::saveFrame);
            handler.postDelayed(this, intervalSeconds * 1000L);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);

        SurfaceView surfaceView = findViewById(R.id.cameraPreview);
        editTextInterval = findViewById(R.id.interval);
        buttonStartStop = findViewById(R.id.startStop);
        textViewCount = findViewById(R.id.imageCount);
        surfaceView.getHolder().addCallback(this);

        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, 1);
        }

        buttonStartStop.setOnClickListener(view -> {
            if (isCapturing) stopCapture();
            else startCapture();
        });
    }

    /**
     * The camera opens here, so it also opens on return from the permission request.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (camera == null && checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            camera = Camera.open();
            startPreview();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopCapture();
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceHolder = holder;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceHolder = null;
    }

    private void startPreview() {
        if (camera == null || surfaceHolder == null) return;
        try {
            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();
        } catch (IOException e) {
            MainActivity0.utilities.print(e.toString(), getApplicationContext());
        }
    }

    private void startCapture() {
        String interval = editTextInterval.getText().toString().trim();
        intervalSeconds = interval.isEmpty() ? 0 : Integer.parseInt(interval);
        if (intervalSeconds <= 0) {
            MainActivity0.utilities.print("Please enter an interval of at least 1 second", getApplicationContext());
            return;
        }
        if (camera == null) {
            MainActivity0.utilities.print("Camera is not available", getApplicationContext());
            return;
        }
        isCapturing = true;
        imagesTaken = 0;
        textViewCount.setText("0");
        buttonStartStop.setText("Stop");
        handler.post(captureFrame);
    }

    private void stopCapture() {
        isCapturing = false;
        handler.removeCallbacks(captureFrame);
        buttonStartStop.setText("Start");
    }

    /**
     * Saves one NV21 preview frame as a JPEG and writes its capture time into EXIF DateTime.
     */
    private void saveFrame(byte[] data, Camera previewCamera) {
        if (!isCapturing) return;
        Camera.Size size = previewCamera.getParameters().getPreviewSize();
        YuvImage yuvImage = new YuvImage(data, ImageFormat.NV21, size.width, size.height, null);
        String path = MainActivity0.utilities.getOutputImagePath();
        try {
            FileOutputStream fos = new FileOutputStream(path);
            yuvImage.compressToJpeg(new Rect(0, 0, size.width, size.height), 95, fos);
            fos.close();
            ExifInterface exif = new ExifInterface(path);
            exif.setAttribute(ExifInterface.TAG_DATETIME, new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).format(new Date()));
            exif.saveAttributes();
            imagesTaken++;
            textViewCount.setText(String.valueOf(imagesTaken));
        } catch (IOException e) {
            MainActivity0.utilities.print(e.toString(), getApplicationContext());
        }
    }
}
