/*
 * Turns the shared list of image URIs into an MP4 time-lapse, either as a short preview or as a
 * saved video, after the user picks resolution, frame rate, quality, order and aspect ratio. Each
 * button first calls setVideoSettings, which reads the first image and the radio groups into
 * aspect_ratio, videoResolution, fps, bitrate and is_portrait. ProgressTask then reads those
 * fields on a background thread, builds each frame through getRenderBitmap (crop, resize, optional
 * GPU filters) and hands it to BitmapToVideoEncoder and a MediaMuxer. Public static fields keep
 * the edit and light-painting choices while the screens this activity opens are in front, and
 * onResume shows them in the button styles. Free users get dialogs instead of the premium options,
 * an interstitial ad before saving, and a banner ad.
 */
package com.dalverex.timelab;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.media.MediaMuxer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.renderscript.RenderScript;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;
import android.widget.ToggleButton;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageBrightnessFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageContrastFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageHighlightShadowFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSaturationFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageWhiteBalanceFilter;

public class VideoRenderActivity extends AppCompatActivity {
    /**
     * Shared as statics; aspect_ratio is the short side over the long side (0.5625 is 16:9) and is
     * recomputed by setVideoSettings before each render, while the edit values are read only when
     * is_edited is true.
     */
    public static float aspect_ratio = 0.5625f, brightness = 0f, highlight = 1f, shadow = 0f, temperature = 5000f, saturation = 1.0f, contrast = 1.0f;
    /**
     * How many consecutive frames light painting blends into one output frame; the sliding buffer
     * in doInBackground is trimmed back to this size after every add.
     */
    public static int stackFrames = 3; // Starts with 3 frames
    public static int minStackFrame= 3, maxStackFrame = 25; // Limit minimum and maximum stack frame
    /**
     * light_painting switches doInBackground to frame stacking and is_edited makes getRenderBitmap
     * apply the edit filters; onResume also styles the two buttons from them.
     */
    public static boolean light_painting = false, is_edited = false;

    /**
     * Both are overwritten by setVideoSettings; bitrate is a small whole number passed straight to
     * BitmapToVideoEncoder.startEncoding, so its unit is whatever that encoder expects.
     */
    int fps = 24, bitrate = 5; // Frame per second and bitrate of the video
    /**
     * Stored as (width, height) in pixels, after any portrait swap.
     */
    Pair<Integer, Integer> videoResolution; // Video resolution width and height
    public float default_aspect_ratio = 0.5625f;
    /**
     * isPremium is copied once when the activity object is built, so a purchase made while this
     * screen is open only counts once it is recreated.
     */
    boolean is_reversed = false, is_portrait = false, isPremium = MainActivity0.isPremiumPurchased;
    /**
     * Copy of the selection taken at construction, so later changes to MainActivity.imageArray are
     * not seen here; it must hold at least one URI because setVideoSettings reads element 0.
     */
    ArrayList<Uri> imageArray = new ArrayList<>(MainActivity.imageArray);
    /**
     * Created in onCreate and destroyed in onDestroy; the same context is passed to stackBitmaps
     * for every light-painting frame.
     */
    RenderScript rs;
    Button buttonLightPainting, button_edit;
    AlertDialog alertPremium;
    private InterstitialAd mInterstitialAd;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_video_render);

        RadioGroup radioGroupResolution = findViewById(R.id.radioGroupResolution), radioGroupFPS = findViewById(R.id.radioGroupFPS), radioGroupQuality = findViewById(R.id.radioGroupQuality);
        RadioButton reso720 = findViewById(R.id.reso720), reso1080 = findViewById(R.id.reso1080), reso4K = findViewById(R.id.reso4K), fps24 = findViewById(R.id.fps24), fps60 = findViewById(R.id.fps60), lowq = findViewById(R.id.lowQ), highq = findViewById(R.id.HighQ), maxq = findViewById(R.id.MaxQ);
        AdView mAdView = findViewById(R.id.adView);
        Button buttonEncode = findViewById(R.id.encode);
        ToggleButton reverseToggleButton = findViewById(R.id.reverseToggle), aspectRatioToggleButton = findViewById(R.id.aspectRatioToggle);
        Button buttonPreview = findViewById(R.id.preview_btn);
        button_edit = findViewById(R.id.edit_btn);
        buttonLightPainting = findViewById(R.id.lightTrailButton);

        rs = RenderScript.create(this);// Used for stacking frames in light painting

        // Premium users get full-opacity options, a working light painting button and no banner;
        // free users get the paywall dialogs and ads set up in the else branch.
        if (isPremium){
            reso4K.setAlpha(1.0f);
            reso1080.setAlpha(1.0f);
            fps60.setAlpha(1.0f);
            highq.setAlpha(1.0f);
            maxq.setAlpha(1.0f);

            buttonLightPainting.setBackgroundResource(R.drawable.rounded_corner_button_complementary);
            buttonLightPainting.setOnClickListener(view -> {
                // Settings are computed first because the light painting screen receives the
                // resulting orientation and frame size as extras.
                setVideoSettings(radioGroupResolution, radioGroupFPS, radioGroupQuality, reverseToggleButton, aspectRatioToggleButton,true);
                Intent intent = new Intent(getApplicationContext(),ActivityLightPainting.class);
                intent.putExtra("is_portrait",is_portrait);
                intent.putExtra("width",videoResolution.first);
                intent.putExtra("height",videoResolution.second);
                startActivityForResult(intent,0);
            });

            if(mAdView.getVisibility() == View.VISIBLE)
                mAdView.setVisibility(View.GONE);

        }else {
            // Free users tapping light painting see this dialog with a looping demo clip instead
            // of the feature.
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setCancelable(true);
            alertDialogBuilder.setTitle("Light Painting Mode (Premium)");
            alertDialogBuilder.setMessage("Enables light painting effect by stacking neighboring frames and renders into time-lapse video");
            alertDialogBuilder.setNegativeButton("Cancel", (dialog, id) -> {
                dialog.dismiss();
            });
            alertDialogBuilder.setPositiveButton("Continue", (dialog, id) -> {
                // Null because no radio button needs to be re-checked here; this only leads on to
                // the premium dialog.
                freeVersionActions(null);
                dialog.dismiss();
            });

            LayoutInflater layoutInflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View viewWhatsNew = layoutInflater.inflate(R.layout.whats_new_layout, null); // pass the layout id.
            VideoView videoView = viewWhatsNew.findViewById(R.id.videoView);
            String pathToFileName = "android.resource://" + getPackageName() + "/" + R.raw.demo_lightpainting;
            videoView.setVideoURI(Uri.parse(pathToFileName));
            alertDialogBuilder.setView(viewWhatsNew);

            AlertDialog alertDialog = alertDialogBuilder.create();

            AlertDialog.Builder alertDialogPremiumBuilder = new AlertDialog.Builder(this);
            alertDialogPremiumBuilder.setTitle("Premium features");
            alertDialogPremiumBuilder.setCancelable(true);
            alertDialogPremiumBuilder.setPositiveButton("Continue", (dialog, id) -> {
                dialog.dismiss();
                Intent intent = new Intent(getApplicationContext(), MainActivity0.class);
                intent.putExtra("clickButton",true);
                startActivity(intent);
            });
            alertDialogPremiumBuilder.setNegativeButton("Cancel", (dialog, id) -> {
                dialog.cancel();
            });
            LayoutInflater layoutInflaterPremium = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View viewPremiumFeature = layoutInflaterPremium.inflate(R.layout.premium_feature, null); // pass the layout id.
            alertDialogPremiumBuilder.setView(viewPremiumFeature);
            alertPremium = alertDialogPremiumBuilder.create();

            // Picking a premium option shows the premium dialog and re-checks the free option in
            // the same group, so tapping 4K leaves 720p selected.
            reso4K.setOnClickListener(v -> freeVersionActions(reso720));
            reso1080.setOnClickListener(v -> freeVersionActions(reso720));
            fps60.setOnClickListener(v -> freeVersionActions(fps24));
            highq.setOnClickListener(v -> freeVersionActions(lowq));
            maxq.setOnClickListener(v -> freeVersionActions(lowq));

            buttonLightPainting.setBackgroundResource(R.drawable.rounded_corner_button_mute);
            buttonLightPainting.setOnClickListener(view -> {
                alertDialog.show();
                // The clip restarts on every opening; the prepared listener turns on looping once
                // the player is ready.
                videoView.start();
                videoView.setOnPreparedListener(mp -> mp.setLooping(true));
            });

            // Interstitial Ad
            mInterstitialAd = new InterstitialAd(this);
            mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
            // Requested up front so it can be ready by the time Encode is pressed.
            mInterstitialAd.loadAd(new AdRequest.Builder().build());
            // Set the AdListener.
            mInterstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    // Closing the ad is what starts the save: a new ad is requested for the next
                    // encode, and the task runs with the settings already set by the Encode click.
                    mInterstitialAd.loadAd(new AdRequest.Builder().build());
                    new ProgressTask(VideoRenderActivity.this,false).execute();
                }
            });

            mAdView.loadAd(new AdRequest.Builder().build());
        }

        buttonPreview.setOnClickListener(v -> {
            setVideoSettings(radioGroupResolution, radioGroupFPS, radioGroupQuality, reverseToggleButton, aspectRatioToggleButton,true);
            // Preview always uses fixed settings (720 lines high, 24 fps, bitrate 3) whatever the
            // radio groups say; only the reverse and aspect ratio toggles still apply.
            new ProgressTask(VideoRenderActivity.this,true).execute();
        });

        button_edit.setOnClickListener(view -> {
            setVideoSettings(radioGroupResolution, radioGroupFPS, radioGroupQuality, reverseToggleButton, aspectRatioToggleButton,true);
            Intent intent = new Intent(getApplicationContext(),EditActivity.class);
            // is_edited and the edit values are static, so whatever they hold is used here when
            // this activity resumes.
            startActivityForResult(intent,0);
        });

        buttonEncode.setOnClickListener(view -> {
            // Encode is the only path that uses the radio group choices; free users sit through
            // the interstitial if one has loaded, otherwise rendering starts at once.
            setVideoSettings(radioGroupResolution, radioGroupFPS, radioGroupQuality, reverseToggleButton, aspectRatioToggleButton,false);
            if(isPremium)
                new ProgressTask(VideoRenderActivity.this,false).execute();
            else {
                if (mInterstitialAd.isLoaded()) {
                    mInterstitialAd.show();
                } else {
                    new ProgressTask(VideoRenderActivity.this,false).execute();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the RenderScript context created in onCreate.
        rs.destroy();
    }

    /**
     * Shows the premium dialog; button is the free choice to check again in the same radio group,
     * or null when nothing needs resetting.
     */
    private void freeVersionActions(RadioButton button) {
        alertPremium.show();
        if (button != null) button.setChecked(true);
    }

        /**
         * Reapplies bold, all-caps styling to mark which modes are active, on first start and each
         * time the user comes back from another screen.
         */
        @Override
    protected void onResume() {
        super.onResume();

        if (light_painting) {
            buttonLightPainting.setTypeface(null, Typeface.BOLD);
            buttonLightPainting.setAllCaps(true);
        } else {
            buttonLightPainting.setTypeface(null, Typeface.NORMAL);
            buttonLightPainting.setAllCaps(false);
        }

        if (is_edited){
            button_edit.setTypeface(null, Typeface.BOLD);
            button_edit.setAllCaps(true);
        }else {
            button_edit.setTypeface(null, Typeface.NORMAL);
            button_edit.setAllCaps(false);
        }
    }

    /**
     * Runs one render: onPreExecute picks the frame list and output target on the UI thread,
     * doInBackground encodes every frame, and onPostExecute finishes or discards the file and
     * opens the next screen. A new instance is created per run because an AsyncTask can be
     * executed only once.
     */
    private class ProgressTask extends AsyncTask<String, Void, Boolean> {
        private ProgressDialog dialog;
        private String outputPath = "";
        /**
         * Filled by doInBackground with the exception text shown in the failure toast.
         */
        private String ErrMsg = "";
        ArrayList<Uri> imageUriArray;
        /**
         * fos, fd and videoUri are set only for a saved video on Android 10 and later; outputPath
         * serves the preview and older versions.
         */
        FileOutputStream fos = null;
        FileDescriptor fd;
        Uri videoUri;
        private boolean isPreview;

        public ProgressTask(AppCompatActivity activity, boolean isPreview) {
            dialog = new ProgressDialog(activity);
            this.isPreview = isPreview;
        }

        @Override
        protected void onPreExecute() {
            /* create a dialog box that shows progress of image to video conversion and saving to disk */
            if (is_reversed) {
                imageUriArray = new ArrayList<>(imageArray);//copy so the input list is not reversed
                Collections.reverse(imageUriArray);
            } else {
                imageUriArray = new ArrayList<>(imageArray);
            }
            if (isPreview){
                dialog.setTitle("Preparing preview...");
                dialog.setMessage("Preview only renders up to 120 frames");
                // Every preview overwrites the same file in app-specific storage; a 300-image list
                // is cut to its first 120 after any reversal.
                outputPath = getExternalFilesDir(null) + File.separator + "preview.mp4";
                if(imageUriArray.size()>120) imageUriArray = new ArrayList<>(imageUriArray.subList(0,120));// Preview only 120 frames
            }else {
                dialog.setTitle("Creating video...");
                // On Android 10 and later the video becomes a MediaStore entry under DCIM in the
                // app folder, and the muxer later writes through the stream's file descriptor
                // instead of a path.
                if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)) {
                    try {
                        //for Android 10 (Q) and higher
                        ContentResolver resolver = getApplicationContext().getContentResolver();
                        ContentValues contentValues = new ContentValues();
                        contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, new Utilities().getOutputVideoFileName());
                        contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
                        contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DCIM +File.separator+ MainActivity0.appDirectoryName);
                        videoUri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, contentValues);
                        fos = (FileOutputStream) resolver.openOutputStream(videoUri);
                        fd = fos.getFD();
                    } catch (Exception e) {
                        // A failure here only shows a toast; the task still goes on to
                        // doInBackground.
                        Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // Older versions get a file path from Utilities, and the file is announced to
                    // the media scanner after a successful encode.
                    outputPath = new Utilities().getOutputVideoPath();
                }
            }

            // The user cannot dismiss the dialog and it shows a bare percentage; keep-screen-on
            // stops the device sleeping through a long encode and is cleared in onPostExecute.
            dialog.setCancelable(false);
            dialog.setProgressNumberFormat(null);
            dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            dialog.show();
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);//keep screen on
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // The screen flag is cleared only while the dialog is still showing, which is the
            // normal case since it is not cancelable.
            if (dialog.isShowing()) {
                dialog.dismiss();
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
            if (success) {
                /* this allows the video to be displayed in the gallery */
                if(isPreview){
                    // A preview opens the player with the file path; a saved video instead ends on
                    // the video list.
                    Intent intent = new Intent(getApplicationContext(),preview.class);
                    intent.putExtra("video_path",outputPath);
                    startActivityForResult(intent,0);
                }else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                        try {
                            // Closing the stream opened in onPreExecute releases the MediaStore
                            // file; errors while closing are ignored.
                            fos.flush();
                            fos.close();
                        }catch (Exception ignored){
                        }
                    }else {
                        File file = new File(outputPath);
                        Uri contentUri = Uri.fromFile(file);
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, contentUri));
                    }
                    // Open the video list
                    Intent intent = new Intent(getApplicationContext(), ActivityVideoList.class);
                    startActivityForResult(intent, 0);
                }
            } else {
                if (fos != null) {
                    // Release the stream and drop the empty entry the failed encode left behind.
                    try {
                        fos.close();
                    } catch (Exception ignored) {
                    }
                    getContentResolver().delete(videoUri, null, null);
                }
                Toast.makeText(getApplicationContext(), "Error: " + ErrMsg, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected Boolean doInBackground(final String... args) {
            try {
                ArrayList<Bitmap> selectedFramesBuffer = new ArrayList<>(); // buffer for selected rendered frames
                BitmapToVideoEncoder bitmapToVideoEncoder = new BitmapToVideoEncoder();
                // The encoder is started before the muxer exists; every frame is handed both, and
                // stopEncoding finishes the file after the last one.
                bitmapToVideoEncoder.startEncoding(videoResolution, fps, bitrate);
                MediaMuxer muxer;
                if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) && (!isPreview)) {
                    muxer = new MediaMuxer(fd, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
                } else {
                    muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
                }

                // Images are decoded one at a time in list order, so only the current image and
                // the light painting buffer are held in memory.
                for (int i = 0; i < imageUriArray.size(); i++) {
                    Bitmap bitmap = getRenderBitmap(imageUriArray.get(i), videoResolution,is_portrait);
                    if (light_painting) {
                        selectedFramesBuffer.add(bitmap);
                        // Sliding window: each output frame blends the current image with up to
                        // stackFrames - 1 before it, e.g. with stackFrames 3 the fourth image
                        // gives the stack of images 2, 3 and 4 (counting from 1).
                        if (selectedFramesBuffer.size() > stackFrames) {
                            selectedFramesBuffer.remove(0);// Remove the first frame if the buffer size is greater than stackFrames
                        }
                        // When we reach the end of image arrays, clear tail frames
                        if (i == imageUriArray.size() - 1 && (!selectedFramesBuffer.isEmpty())) {
                            selectedFramesBuffer.remove(0); // Remove the first frame in the buffer
                            while (!selectedFramesBuffer.isEmpty()) {
                                Bitmap stackedFrames = new BitmapClass().stackBitmaps(selectedFramesBuffer, rs);
                                bitmapToVideoEncoder.encode(stackedFrames, muxer, videoResolution, fps);
                                selectedFramesBuffer.remove(0); //Remove the first frame in the buffer after removing the first frame in the tail frames
                            }
                        } else {
                            Bitmap stackedFrames = new BitmapClass().stackBitmaps(selectedFramesBuffer, rs);
                            bitmapToVideoEncoder.encode(stackedFrames,muxer,videoResolution,fps);
                        }
                    } else {
                        bitmapToVideoEncoder.encode(bitmap,muxer,videoResolution,fps);
                    }
                    // Progress bar
                    dialog.setProgress((int)((float)(i + 1) / imageUriArray.size() * 100));
                }
                bitmapToVideoEncoder.stopEncoding(muxer);
                return true;
            } catch (Exception e) {
                ErrMsg = e.toString();
                return false;
            }
        }
    }

    /* Need to set values of video settings again in case user does not update the settings. If not, the default settings are used*/
    private void setVideoSettings(RadioGroup radioGroupResolution, RadioGroup radioGroupFPS, RadioGroup radioGroupQuality, ToggleButton reverseToggleButton, ToggleButton aspectRatioToggleButton, Boolean usePreviewSettings) {
        // Only the first image is read: its shape sets the aspect ratio and orientation of the
        // whole video, and every frame is cropped to match it.
        Bitmap bitmap = BitmapClass.getBitmapFromUri(getContentResolver(), imageArray.get(0));
        is_reversed = reverseToggleButton.isChecked();
        // Set aspect_ratio default or original image
        if(aspectRatioToggleButton.isChecked()) aspect_ratio = default_aspect_ratio;
        else {
            if(bitmap.getWidth()> bitmap.getHeight()) {
                aspect_ratio = (float) bitmap.getHeight()/bitmap.getWidth();
            }else aspect_ratio = (float) bitmap.getWidth()/bitmap.getHeight();
            float roundedAspectRatio = Math.round(aspect_ratio * 100)/100f; // Get the present to 2 decimal
            // A 4:3 image such as 4000x3000 gives exactly 0.75.
            if (roundedAspectRatio == (float) 3/4) aspect_ratio = roundedAspectRatio;
            else{
                float longToShortRatio;
                if(bitmap.getWidth()>bitmap.getHeight()) longToShortRatio = (float)bitmap.getWidth() / bitmap.getHeight();
                else longToShortRatio = (float)bitmap.getHeight() / bitmap.getWidth();
                // A 3:2 image such as 6000x4000 keeps the unrounded 1/1.5, about 0.6667, rather
                // than 0.67.
                if(longToShortRatio == (float)3/2) aspect_ratio = 1/longToShortRatio;
                else if((roundedAspectRatio = Math.round(aspect_ratio * 10000)/10000f) == default_aspect_ratio) aspect_ratio = roundedAspectRatio;
                else aspect_ratio = Math.round(aspect_ratio*100)/100f;
            }
        }

        if(usePreviewSettings){// Preview Settings
            // Width is the height divided by the ratio, truncated to int: 720 / 0.5625 gives
            // 1280x720 and 720 / 0.75 gives 960x720.
            videoResolution = Pair.create((int) (720/aspect_ratio),720);
            fps = 24;
            bitrate = 3;
        }else {
            // An id matching no case falls back to 720 lines, 24 fps and the low-quality bitrate.
            switch (radioGroupResolution.getCheckedRadioButtonId()) {
                case R.id.reso1080:
                    videoResolution = Pair.create((int) (1080/aspect_ratio),1080);
                    break;
                case R.id.reso4K:
                    videoResolution = Pair.create((int) (2160/aspect_ratio),2160);
                    break;
                default:// 720 p
                    videoResolution = Pair.create((int) (720/aspect_ratio),720);
                    break;
            }

            switch (radioGroupFPS.getCheckedRadioButtonId()) {
                case R.id.fps30:
                    fps = 30;
                    break;
                case R.id.fps60:
                    fps = 60;
                    break;
                default:// 24fps
                    fps = 24;
                    break;
            }

            // Bitrate rises with both quality level and frame height, e.g. HighQ at 1080 gives 15
            // and MaxQ at 2160 gives 100.
            switch (radioGroupQuality.getCheckedRadioButtonId()) {
                default: // lowQ
                    if (videoResolution.second == 2160) {
                        bitrate = 8;
                    } else if (videoResolution.second == 1080) {
                        bitrate = 4;
                    } else if (videoResolution.second == 720) {
                        bitrate = 3;
                    }else bitrate = 2;
                    break;
                case R.id.HighQ:
                    if(videoResolution.second == 2160) {
                        bitrate = 50;
                    } else if(videoResolution.second == 1080) {
                        bitrate = 15;
                    } else if(videoResolution.second == 720) {
                        bitrate = 9;
                    }else bitrate = 4;
                    break;
                case R.id.MaxQ:
                    if(videoResolution.second == 2160) {
                        bitrate = 100;
                    } else if(videoResolution.second == 1080) {
                        bitrate = 30;
                    } else if(videoResolution.second == 720) {
                        bitrate = 18;
                    } else bitrate = 8;
                    break;
            }

            if (fps > 30) {
                // The compound assignment truncates back to int: HighQ at 1080 and 60 fps gives 15
                // * 1.5 = 22.5, stored as 22.
                bitrate *= 1.5; //set birate 50% higher than that at 30FPS
            }
        }

        // Runs after every size choice, so a portrait first image swaps the pair, e.g. 1280x720
        // becomes 720x1280; a square image stays landscape.
        if(((float)bitmap.getWidth()/bitmap.getHeight()<1)){// To make sure portrait mode
            is_portrait = true;
            videoResolution = Pair.create(videoResolution.second,videoResolution.first);
        }
        else is_portrait = false;
    }

    /**
     * Builds one video frame: decodes the URI, crops to the current aspect ratio (passing
     * 1/aspect_ratio in portrait, to fit the swapped frame size), resizes to exactly
     * videoResolution, then applies edits when is_edited is set; setVideoSettings must have run
     * first.
     */
    private Bitmap getRenderBitmap(Uri bitmapUri, Pair<Integer, Integer> videoResolution, boolean is_portrait) {
        Bitmap bitmap = BitmapClass.getBitmapFromUri(getContentResolver(), bitmapUri);

        Bitmap croppedBitmap = is_portrait ? new BitmapClass().getBitmapbyAspectRatio(bitmap, 1/aspect_ratio) : new BitmapClass().getBitmapbyAspectRatio(bitmap, aspect_ratio);
        Bitmap resizedBitmap = new BitmapClass().bitmapResize(croppedBitmap, videoResolution.first, videoResolution.second, Bitmap.Config.ARGB_8888);

        if(is_edited) return getEditedBitmap(resizedBitmap, brightness, contrast, highlight, shadow, temperature, saturation);
        else return resizedBitmap;
    }

    /**
     * All five filters run in one GPU pass in list order: brightness, contrast, highlight/shadow,
     * saturation, then white balance with the tint fixed at 0.
     */
    public Bitmap getEditedBitmap(Bitmap bitmapSource, float brightness, float contrast, float highlight, float shadow, float temSet, float saturationSet) {
        List<GPUImageFilter> filters = new ArrayList<>();
        filters.add(new GPUImageBrightnessFilter(brightness));
        filters.add(new GPUImageContrastFilter(contrast));
        filters.add(new GPUImageHighlightShadowFilter(shadow,highlight));
        filters.add(new GPUImageSaturationFilter(saturationSet));
        filters.add(new GPUImageWhiteBalanceFilter(temSet,0.0f));
        GPUImageFilterGroup gpuImageFilterGroup = new GPUImageFilterGroup(filters);

        GPUImage gpuImage = new GPUImage(getApplicationContext());
        gpuImage.setFilter(gpuImageFilterGroup);
        gpuImage.setImage(bitmapSource);
        Bitmap bitmapResult = gpuImage.getBitmapWithFilterApplied();

        // For non-premium users the filtered image is drawn onto a new bitmap of the same size and
        // config through an identity colour matrix, so colours are unchanged, and that copy goes
        // through BitmapClass.mark before being returned.
        if(!isPremium) {
            Bitmap bitmapBackground = Bitmap.createBitmap(bitmapResult.getWidth(), bitmapResult.getHeight(), bitmapResult.getConfig());
            Canvas canvas = new Canvas(bitmapBackground);
            Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

            ColorMatrix colorMatrix = new ColorMatrix();
            paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
            canvas.drawBitmap(bitmapResult, 0, 0, paint);
            bitmapResult = new BitmapClass().mark(bitmapBackground, getResources());
        }
        return bitmapResult;
    }
}
