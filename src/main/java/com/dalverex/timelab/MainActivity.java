/*
 * Lets the user pick a batch of images, checks how many were picked, then orders them by EXIF
 * capture time before opening VideoRenderActivity. The picked Uris go into the static imageArray.
 * ProgressTask reads that list on a background thread and replaces it with the time-sorted list,
 * and EditActivity later reads the list's first entry.
 */
package com.dalverex.timelab;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.exifinterface.media.ExifInterface;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class MainActivity extends AppCompatActivity {
    /**
     * Cleared on each new pick and replaced by the sorted list once loading succeeds.
     */
    public static ArrayList<Uri> imageArray = new ArrayList<>();
    private int SELECT_MULTIPLE_PICS = 1;
    /**
     * A batch is accepted only with minImages to maxImages entries, inclusive; maxImages is the
     * premium limit whether or not the user has bought premium.
     */
    private int minImages = 20;
    private int maxImages = MainActivity0.MAX_IMAGES_PREMIUM;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_new2);
        Objects.requireNonNull(getSupportActionBar()).hide();

        Button selectBtn = findViewById(R.id.selectImgBtn);

        // Initialize Google AdMob
        MainActivity0.mAdView = findViewById(R.id.adView);
        // Ads load only for free users; for premium users the ad view is hidden.
        if (!MainActivity0.isPremiumPurchased) {
            AdRequest adRequest = new AdRequest.Builder().build();
            MainActivity0.mAdView.loadAd(adRequest);
        }
        else{
            if (MainActivity0.mAdView.getVisibility() == View.VISIBLE && MainActivity0.mAdView != null)
                MainActivity0.mAdView.setVisibility(View.GONE);
        }

        selectBtn.setOnClickListener(view -> {
            // Cleared first so a new pick never adds to the previous batch.
            imageArray.clear();
            Intent intent = new Intent();
            intent.setType("image/*");
            // Asks the picker to allow several images; the result returns to onActivityResult
            // under SELECT_MULTIPLE_PICS.
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE,true);
            intent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(Intent.createChooser(intent, "Select Picture"), SELECT_MULTIPLE_PICS);
        });

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == SELECT_MULTIPLE_PICS) {
            if (data != null) {
                try {
                    //if multiple images are selected
                    if (data.getClipData() != null) {
                        try {
                            int count = data.getClipData().getItemCount();
                            for (int i = 0; i < count; i++) {
                                Uri currentUri = data.getClipData().getItemAt(i).getUri();
                                imageArray.add(currentUri);

                            }
                            // With minImages at 20, a batch of 19 is refused and a batch of 20
                            // starts loading.
                            if (imageArray.isEmpty()) {
                                new Utilities().print("Please select images to render", getApplicationContext());
                            } else if (imageArray.size() < minImages) {
                                new Utilities().print("Please select at least " + minImages + " images", getApplicationContext());
                            } else if  (imageArray.size() > maxImages) {
                                new Utilities().print("Please select less than " + maxImages + " images", getApplicationContext());
                            }

                            else {

                                new ProgressTask(this).execute();
                            }
                        } catch (Exception e) {
                            new Utilities().print("Please select images from internal storage", getApplicationContext());
                        }
                    } else {
                        new Utilities().print("Please select at least " + minImages + " photos", getApplicationContext());
                    }
                } catch (Exception e) {
                    new Utilities().print(e.toString(), getApplicationContext());
                }
            } else {
                new Utilities().print("please select multiple images", getApplicationContext());
            }
        } else if (requestCode != 0) { // 0 is the renderer coming back, which needs no message
            new Utilities().print("please select images", getApplicationContext());
        }
    }

/**
 * Inner, non-static task so it can use the activity's content resolver and start the next screen.
 * The whole batch fails on the first image that has no timestamp or unreadable EXIF.
 */
public class ProgressTask extends AsyncTask<String, Void, Boolean> {
    String sampleImageFilePath="";
    private Context context;
    private ProgressDialog dialog;
    private String ErrMsg = "Error loading images";

    ProgressTask(AppCompatActivity activity) {
        context = activity;
        dialog = new ProgressDialog(context);
    }
    @Override
    protected void onPreExecute() {
        dialog.setMessage("Loading images...");
        // Null removes the numeric count label, leaving only the bar.
        dialog.setProgressNumberFormat(null);
        dialog.setCancelable(false);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.show();
    }

    @Override
    protected Boolean doInBackground(final String... args) {
        try {
            // Keyed by capture time so the TreeMap below can sort the photos by it.
            HashMap<Long, Uri> timeOfPhotos = new HashMap<>();
            ArrayList<Uri> outputArray = new ArrayList<>();
            int processed = 0;
            for (Uri uri : imageArray) {
                ParcelFileDescriptor parcelFileDescriptor = getContentResolver().openFileDescriptor(uri, "r");
                FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
                try {
                    ExifInterface exif = new ExifInterface(fileDescriptor);
                    String timeOfImage = exif.getAttribute(ExifInterface.TAG_DATETIME);
                    if (timeOfImage != null) {
                        // EXIF DateTime has the form YYYY:MM:DD HH:MM:SS. Splitting on the space
                        // and the colons and joining the parts gives a 14-digit YYYYMMDDHHMMSS
                        // string. A value in another form makes the indexing throw, and the outer
                        // catch reports it.
                        String[] splitDateTime = timeOfImage.split(" ");
                        String date = splitDateTime[0];
                        String time = splitDateTime[1];
                        String[] splitDate = date.split(":");
                        String[] splitTime = time.split(":");
                        date = splitDate[0] + splitDate[1] + splitDate[2] + splitTime[0] + splitTime[1] + splitTime[2];
                        // append a two-digit suffix so photos with the same timestamp get distinct keys
                        for (int i = 0; i < 100; i++) {
                            long timeImageAsDate;
                            // The first photo taken in a given second gets suffix 00 and the next
                            // gets 01. A 101st photo in the same second finds no free key and is
                            // left out of the result.
                            if (i < 10) timeImageAsDate = Long.parseLong(date + "0" + i);
                            else timeImageAsDate = Long.parseLong(date + i);
                            if (!timeOfPhotos.containsKey(timeImageAsDate)) {
                                timeOfPhotos.put(timeImageAsDate, uri);
                                break;
                            }
                        }
                    } else {
                        /*
                        Handle the cases when the timeOfImage is not available, returns null
                         */
                        ErrMsg = "Please select photos that contain timestamp in EXIF";
                        return false;
                    }
                } catch (IOException e) {
                    ErrMsg = "Error reading photos' EXIF data: " + e.toString();
                    return false;
                } finally {
                    // Closes the descriptor on every path, including the early returns above.
                    parcelFileDescriptor.close();
                }
                processed++;
                // Share of images done, e.g. 5 of 20 gives 25.
                int progress = (int) (processed / (imageArray.size() + 0.0f) * 100);
                dialog.setProgress(progress);
            }
            // TreeMap orders the keys ascending, so outputArray lists the photos oldest first.
            TreeMap<Long, Uri> sortedMap = new TreeMap<>(timeOfPhotos);
            for (Map.Entry<Long, Uri> entry : sortedMap.entrySet())
                outputArray.add(entry.getValue());
            imageArray.clear();
            // Replaces the shared list with a new list of the sorted Uris.
            imageArray = new ArrayList<>(outputArray);
            outputArray.clear();
            return true;
        } catch (Exception e) {
            ErrMsg = "error loading images: " + e.toString();
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
        if (success) {
            // Opens the renderer only after imageArray holds the sorted list.
            Intent intent = new Intent(getApplicationContext(), VideoRenderActivity.class);
            startActivityForResult(intent, 0);
        } else {
            if (ErrMsg != ""){
                new Utilities().print(ErrMsg, context);
            }
        }
    }
}

}
