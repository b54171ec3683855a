/*
 * Lets the user adjust brightness, contrast, highlight, shadow, temperature and saturation on a
 * preview of the first picked image, using one shared slider. The static editValues map is the
 * shared state: for each adjustment it holds a pair of default and current value. The slider
 * listener writes the current value, and renderImageView reads all six values to rebuild a
 * GPUImage filter chain on every change. setEdit switches which adjustment the slider drives by
 * turning the stored value back into a slider position. The Next button copies the current values
 * into VideoRenderActivity's static fields and goes back.
 */
package com.dalverex.timelab;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageBrightnessFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageContrastFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageHighlightShadowFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSaturationFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageWhiteBalanceFilter;

public class EditActivity extends AppCompatActivity {
    private String selectedEdit;
    /**
     * Keyed by the six name constants below; first is the default that reset restores, second is
     * the value currently applied. Because it is static, the values outlive one instance of this
     * activity until resetEdits runs in onCreate.
     */
    public static HashMap<String,Pair<Float,Float>> editValues = new HashMap<>();
    public static String BRIGHTNESS = "Brightness";
    public static String CONTRAST = "Contrast";
    public static String HIGHLIGHT = "Highlight";
    public static String SHADOW = "Shadow";
    public static String TEMPERATURE = "Temperature";
    public static String SATURATION = "Saturation";
    /**
     * Unselected drawable for the four premium-only buttons: muted for free users, light for
     * premium users.
     */
    int buttonLayout;
    ImageButton imageButtonBrightness;
    ImageButton imageButtonContrast;
    ImageButton imageButtonHighlight;
    ImageButton imageButtonSaturation;
    ImageButton imageButtonShadow;
    ImageButton imageButtonTemperature;
    /**
     * Read once when the activity is constructed, so a purchase made while this screen is open
     * only takes effect when the screen is created again.
     */
    boolean isPurchased = MainActivity0.isPremiumPurchased;
    /**
     * Created in onCreate after the initial brightness click and reused for every preview render.
     */
    GPUImage gpuImage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // initialize content view
        setContentView(R.layout.activity_edit);

        // Get the widgets reference from XML layout
        final ImageView imgPreview =  findViewById(R.id.preview);
        final SeekBar seekBar =  findViewById(R.id.seekBar);
        final AdView mAdView = findViewById(R.id.adView);
        //Set the maximum range for the seek bar slide
        seekBar.setMax(200);

        // One-element array so the lambdas below can share the bitmap reference; needs at least
        // one image in MainActivity.imageArray.
        final Bitmap[] refBitmap = {BitmapClass.getBitmapFromUri(getContentResolver(), MainActivity.imageArray.get(0))};
        // Scaled to 640 pixels high with the width kept in proportion by integer math: a 4000x3000
        // image becomes 853x640. Every preview render starts from this copy.
        refBitmap[0] = Bitmap.createScaledBitmap(refBitmap[0], refBitmap[0].getWidth() * 640 / refBitmap[0].getHeight(),
                640, true);
        // Ads load only for free users; for premium users the ad view is hidden.
        if (!MainActivity0.isPremiumPurchased) {
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        }
        else{
            if (mAdView.getVisibility() == View.VISIBLE)
                mAdView.setVisibility(View.GONE);
        }
        //Create the alert dialog to ask for premium upgrade
        AlertDialog.Builder builder = new AlertDialog.Builder(EditActivity.this);
        builder.setTitle("Premium features");
        builder.setCancelable(true);
        builder.setPositiveButton("Continue", (dialog, which) -> {
            dialog.dismiss();
            //pass an intent to the main activity to trigger the premium purchase
            Intent callMainActivity = new Intent(getApplicationContext(), MainActivity0.class);
            callMainActivity.putExtra("clickButton", true);
            startActivity(callMainActivity);
        });
        builder.setNegativeButton("Cancel", (dialog, which) -> dialog.cancel());
        LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View alertCustomdialog = inflater.inflate(R.layout.premium_feature,null);
        builder.setView(alertCustomdialog);
        AlertDialog alert = builder.create();
        imgPreview.setImageBitmap(refBitmap[0]);

        final TextView textView = findViewById(R.id.textView8);
        final TextView textViewEditMode = findViewById(R.id.textView_edit_mode);
        imageButtonBrightness = findViewById(R.id.brightness);
        imageButtonContrast = findViewById(R.id.contrast);
        imageButtonHighlight = findViewById(R.id.highlight);
        imageButtonShadow = findViewById(R.id.shadow);
        imageButtonTemperature = findViewById(R.id.temperature);
        imageButtonSaturation = findViewById(R.id.saturation);
        Button nextButton = findViewById(R.id.next);

        // Does nothing unless MainActivity0.timelapseOrlightTrail is true. Otherwise it hands the
        // current (second) value of every adjustment to VideoRenderActivity and sets is_edited
        // before going back.
        nextButton.setOnClickListener(view -> {
            if (MainActivity0.timelapseOrlightTrail) {
                VideoRenderActivity.brightness = editValues.get(BRIGHTNESS).second;
                VideoRenderActivity.contrast = editValues.get(CONTRAST).second;
                VideoRenderActivity.highlight = editValues.get(HIGHLIGHT).second;
                VideoRenderActivity.shadow = editValues.get(SHADOW).second;
                VideoRenderActivity.temperature = editValues.get(TEMPERATURE).second;
                VideoRenderActivity.saturation = editValues.get(SATURATION).second;
                VideoRenderActivity.is_edited = true;
                onBackPressed();
            }
        });
        // buttonLayout records which drawable imageButtonBackground restores the four premium-only
        // buttons to, so free users keep seeing them muted.
        if (!isPurchased) {
            buttonLayout = R.drawable.rounded_corner_button_mute;
            imageButtonHighlight.setBackgroundResource(R.drawable.rounded_corner_button_mute);
            imageButtonShadow.setBackgroundResource(buttonLayout);
            imageButtonTemperature.setBackgroundResource(buttonLayout);
            imageButtonSaturation.setBackgroundResource(buttonLayout);
        }
        else{
            buttonLayout = R.drawable.rounded_corner_button_light;
        }

        // Each button passes its stored current value, so the slider returns to where that
        // adjustment was last left.
        imageButtonBrightness.setOnClickListener(view -> setEdit(BRIGHTNESS,editValues.get(BRIGHTNESS).second,textViewEditMode,seekBar,imageButtonBrightness));
        imageButtonContrast.setOnClickListener(view -> setEdit(CONTRAST,editValues.get(CONTRAST).second,textViewEditMode,seekBar,imageButtonContrast));
        // Premium-only: free users get the upgrade dialog, and the slider keeps its current
        // target.
        imageButtonHighlight.setOnClickListener(view -> {
            if (isPurchased)
                setEdit(HIGHLIGHT, editValues.get(HIGHLIGHT).second, textViewEditMode, seekBar, imageButtonHighlight);
            else
                alert.show();
            });
        imageButtonShadow.setOnClickListener(view -> {
            if (isPurchased)
                setEdit(SHADOW,editValues.get(SHADOW).second,textViewEditMode,seekBar,imageButtonShadow);
            else
                alert.show();
        });
        imageButtonTemperature.setOnClickListener(view -> {
            if (isPurchased)
                setEdit(TEMPERATURE,editValues.get(TEMPERATURE).second,textViewEditMode,seekBar,imageButtonTemperature);
            else
                alert.show();
        });
        imageButtonSaturation.setOnClickListener(view -> {
            if (isPurchased)
                setEdit(SATURATION,editValues.get(SATURATION).second,textViewEditMode,seekBar,imageButtonSaturation);
            else
                alert.show();
        } );

        // Defaults must be in editValues before the click below, since setEdit reads
        // editValues.get(BRIGHTNESS).second, which fails on an empty map. The click runs before
        // the slider listener and gpuImage exist, so it positions the slider without rendering.
        resetEdits(imgPreview,refBitmap[0]);
        imageButtonBrightness.performClick();

        ImageView resetEdits = findViewById(R.id.reset);
        // Resets only the selected adjustment: setEdit gets the default (first), moves the slider
        // there, writes the default back if needed, and the preview is then re-rendered.
        resetEdits.setOnClickListener(view -> {
            setEdit(selectedEdit,editValues.get(selectedEdit).first,textViewEditMode,seekBar,null);
            imgPreview.setImageBitmap(renderImageView(gpuImage, refBitmap[0]));
        });

        // Must exist before the slider listener or the reset button can render.
        gpuImage = new GPUImage(getApplicationContext());
        // perform seekbar change listener event used for getting the progress value
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progresValue, boolean fromUser) {
                // Brightness maps 0..200 to -0.5..0.5, so the slider midpoint 100 gives 0.
                if (selectedEdit.equals(BRIGHTNESS)) {
                    float brightness = (float) (progresValue-100) / 200 ;
                    // Keeps the default (first) and replaces only the current value.
                    Pair<Float, Float> currentPair = Pair.create(Objects.requireNonNull(editValues.get(selectedEdit)).first, brightness);
                    editValues.put(selectedEdit, currentPair);
                    textView.setText(Float.toString(brightness));
                } else if (selectedEdit.equals(CONTRAST)) {
                    // Contrast maps 0..200 to 0..2, so 100 gives 1.
                    float contrast = (float)progresValue / 100 ;
                    Pair<Float, Float> currentPair = Pair.create(Objects.requireNonNull(editValues.get(selectedEdit)).first, contrast);
                    editValues.put(selectedEdit, currentPair);
                    textView.setText(Float.toString(contrast));
                } else if (selectedEdit.equals(HIGHLIGHT)) {
                    // Highlight maps 0..200 to 0..1.
                    float highlight = (float)progresValue / 200 ;
                    Pair<Float, Float> currentPair = Pair.create(Objects.requireNonNull(editValues.get(selectedEdit)).first, highlight);
                    editValues.put(selectedEdit, currentPair);
                    textView.setText(Float.toString(highlight));
                } else if (selectedEdit.equals(SHADOW)) {
                    // Shadow maps 0..200 to 0..1, like highlight.
                    float shadow = (float)progresValue / 200 ;
                    Pair<Float, Float> currentPair = Pair.create(Objects.requireNonNull(editValues.get(selectedEdit)).first, shadow);
                    editValues.put(selectedEdit, currentPair);
                    textView.setText(Float.toString(shadow));
                } else if (selectedEdit.equals(SATURATION)) {
                    // Saturation maps 0..200 to 0..2, like contrast.
                    float saturation = (float)progresValue / 100 ;
                    Pair<Float, Float> currentPair = Pair.create(Objects.requireNonNull(editValues.get(selectedEdit)).first, saturation);
                    editValues.put(selectedEdit, currentPair);
                    textView.setText(Float.toString(saturation));
                } else if (selectedEdit.equals(TEMPERATURE)) {
                    // The cast applies to progresValue, so the division is in floating point: 0
                    // gives 4000, 100 gives 5500, 200 gives 7000.
                    float temperature = (float)progresValue/200 * 3000 + 4000;
                    Pair<Float, Float> currentPair = Pair.create(Objects.requireNonNull(editValues.get(selectedEdit)).first, temperature);
                    editValues.put(selectedEdit, currentPair);
                    textView.setText(Float.toString(temperature));
                }
                //set the imageview with the seekbar value
                imgPreview.setImageBitmap(renderImageView(gpuImage, refBitmap[0]));
            }


            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    /**
     * Makes editType the slider's target. It converts value to a position with the inverse of the
     * mapping in onProgressChanged, truncating toward zero: contrast 1.23 gives 123 and
     * temperature 5500 gives 100. A null button leaves the button highlighting as it is, which the
     * reset button relies on.
     */
    private void setEdit(String editType, float value,TextView textViewEditMode, SeekBar seekbar, ImageButton button) {
        selectedEdit = editType;
        textViewEditMode.setText(editType);
        int progress = 0;
        if (editType.equals(BRIGHTNESS)) {
            progress = (int)(value * 200) + 100;
        } else if (editType.equals(CONTRAST)) {
            progress = (int)(value * 100);
        } else if (editType.equals(HIGHLIGHT)) {
            progress = (int)(value * 200) ;
        } else if (editType.equals(SHADOW)) {
            progress = (int)(value * 200) ;
        } else if (editType.equals(TEMPERATURE)) {
            progress = (int)((value - 4000) / 3000 * 200) ;
        } else if (editType.equals(SATURATION)) {
            progress = (int)(value * 100);
        }
        // Once the listener is attached, a change of position runs onProgressChanged, which
        // overwrites the current value with the value for that position.
        seekbar.setProgress(progress);
        // If the stored current value now differs from value, both halves of the pair become the
        // default. Example on reset of temperature: 5000 gives progress 66, the listener stores
        // 4990, which differs from 5000, so the pair becomes (5000, 5000).
        if (value != editValues.get(editType).second){
            editValues.put(editType, new Pair<>(editValues.get(editType).first, editValues.get(editType).first));
        }
        // Puts every button back to its unselected drawable, then marks the chosen one as
        // selected.
        if (button != null) {
            imageButtonBackground(imageButtonBrightness, imageButtonContrast, imageButtonHighlight, imageButtonShadow, imageButtonTemperature, imageButtonSaturation);
            button.setBackgroundResource(R.drawable.rounded_corner_button_light_selected);
        }
    }

    /**
     * Sets both default and current of all six adjustments to their starting values and shows the
     * unfiltered preview. Edits kept in the static map from an earlier visit are discarded here.
     */
    private void resetEdits (ImageView imgPreview, Bitmap refBitmap){
        editValues.put(BRIGHTNESS, new Pair<>(0.0f, 0.0f));
        editValues.put(CONTRAST, new Pair<>(1.0f, 1.0f));
        editValues.put(HIGHLIGHT, new Pair<>(1.0f, 1.0f));
        editValues.put(SHADOW, new Pair<>(0.0f, 0.0f));
        editValues.put(TEMPERATURE, new Pair<>(5000.0f, 5000.0f));
        editValues.put(SATURATION, new Pair<>(1.0f, 1.0f));
        imgPreview.setImageBitmap(refBitmap);
    }

    /**
     * Builds a fresh filter group from the current values on each call, in the order brightness,
     * contrast, highlight/shadow, saturation, white balance, and returns a new filtered copy of
     * refBitmap. The highlight/shadow filter takes shadow first, then highlight; white balance
     * gets a tint of 0.
     */
    private Bitmap renderImageView (GPUImage gpuImage, Bitmap refBitmap){
        List<GPUImageFilter> filterArray = new ArrayList<>();
        GPUImageBrightnessFilter brightnessFilter = new GPUImageBrightnessFilter(editValues.get(BRIGHTNESS).second);
        filterArray.add(brightnessFilter);
        GPUImageContrastFilter contrastFilter = new GPUImageContrastFilter(editValues.get(CONTRAST).second);
        filterArray.add(contrastFilter);
        GPUImageHighlightShadowFilter highlightShadowFilter = new GPUImageHighlightShadowFilter(editValues.get(SHADOW).second, editValues.get(HIGHLIGHT).second) ;
        filterArray.add(highlightShadowFilter);
        GPUImageSaturationFilter saturationFilter = new GPUImageSaturationFilter(editValues.get(SATURATION).second);
        filterArray.add(saturationFilter);
        GPUImageWhiteBalanceFilter whiteBalanceFilter = new GPUImageWhiteBalanceFilter(editValues.get(TEMPERATURE).second, 0);
        filterArray.add(whiteBalanceFilter);
        gpuImage.setFilter(new GPUImageFilterGroup(filterArray));
        gpuImage.setImage(refBitmap);
        return gpuImage.getBitmapWithFilterApplied ();
    }

    /**
     * Brightness and contrast always go back to the light drawable; the four premium-only buttons
     * go back to buttonLayout, so free users keep the muted look.
     */
    public void imageButtonBackground (ImageButton imageButtonBrightness, ImageButton imageButtonContrast,
                                       ImageButton imageButtonHighlight, ImageButton imageButtonShadow,
                                       ImageButton imageButtonTemperature, ImageButton imageButtonSaturation ){
        imageButtonBrightness.setBackgroundResource(R.drawable.rounded_corner_button_light);
        imageButtonContrast.setBackgroundResource(R.drawable.rounded_corner_button_light);
        imageButtonHighlight.setBackgroundResource(buttonLayout);
        imageButtonShadow.setBackgroundResource(buttonLayout);
        imageButtonTemperature.setBackgroundResource(buttonLayout);
        imageButtonSaturation.setBackgroundResource(buttonLayout);
    }


}
