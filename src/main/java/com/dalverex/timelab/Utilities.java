package com.dalverex.timelab;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.HashMap;

/**
 * Holds the white balance table and shared helpers for color filtering, output file naming and
 * dialogs. temp2RGB stays empty until readCSVFromAssetFolder runs, so getTemperatureMatrix must
 * not be called before that.
 */
public class Utilities {
    // initialize the 2D dictionary for RGB coefficients for white balance adjustment
    public HashMap<Integer, HashMap<String, Integer>> temp2RGB = new HashMap<>();

    // read in the CSV file from assets folder
    public void readCSVFromAssetFolder(Context context) {
        try {
            // get the CSV file
            AssetManager assetManager= context.getAssets();
            // Each line must hold at least four integer columns: temperature, red, green, blue. A
            // header row, blank line or non-integer field throws NumberFormatException, which this
            // catch does not handle.
            InputStream inputStream = assetManager.open("temp2RGB.csv");

            // read in the CSV file line by line
            BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
            String line = "";
            while ((line = br.readLine()) != null) {
                String[] cols = line.split(",");
                int temp = Integer.parseInt(cols[0]);
                int r = Integer.parseInt(cols[1]);
                int g = Integer.parseInt(cols[2]);
                int b = Integer.parseInt(cols[3]);

                // A repeated temperature replaces the earlier row's values, so the last line for a
                // key wins.
                temp2RGB.put(temp, new HashMap<>());
                temp2RGB.get(temp).put("RED", r);
                temp2RGB.get(temp).put("GREEN", g);
                temp2RGB.get(temp).put("BLUE", b);
            }

            br.close();

        } catch (IOException e) {
            // An IOException only prints the trace, and any rows read before it stay in temp2RGB.
            e.printStackTrace();
        }
    }

    /**
     * get a contrast and brightness color matrix to do the linear transformation from first input to
     * the output
     * @param contrast that contrast detail to change the raw pixels
     * @param brightness the brightness detail to change the raw pixels
     * @return a ColorMatrix that do the user defined operation
     */
    public ColorMatrix getContrastBrightnessMatrix(float contrast, float brightness) {
        // Each channel is scaled by contrast and then brightness is added on the 0-255 scale. For
        // example, contrast 1.2 and brightness 10 turn 100 into 130. Alpha is left unchanged.
        // After postConcat the combined matrix is clamped only once, at the end, so values above
        // 255 here can still be pulled back by later stages.
        return  new ColorMatrix(new float[] {
                contrast, 0, 0, 0, brightness,
                0, contrast, 0, 0, brightness,
                0, 0, contrast, 0, brightness,
                0, 0, 0, 1, 0
        });
    }

    /**
     *
     * @param colorTemperature the color temperature key into temp2RGB
     * @return a ColorMatrix that change the temperature for given RGB pixels
     */
    public ColorMatrix getTemperatureMatrix(int colorTemperature) {
        // white balance temperature color change
        float R = temp2RGB.get(colorTemperature).get("RED");
        // colorTemperature must be a key loaded from the CSV. For a missing key, get returns null
        // and unboxing throws NullPointerException.
        float G = temp2RGB.get(colorTemperature).get("GREEN");
        float B = temp2RGB.get(colorTemperature).get("BLUE");
        // Scales each channel by its table value over 255. For example, 255, 200 and 150 give
        // factors 1.0, 0.784 and 0.588. In changeBitmapGlobalMatrix, postConcat places this after
        // contrast/brightness and before saturation.
        return new ColorMatrix(new float[] {
                R / 255, 0, 0, 0, 0,
                0, G / 255, 0, 0, 0,
                0, 0, B / 255, 0, 0,
                0, 0, 0, 1, 0
        });
    }

    /**
     * get the image saturation matrix
     * @param SATURATION the saturation level, 1 leaves the colors unchanged
     * @return a ColorMatrix with saturation detail
     */
    public ColorMatrix getSaturationMatrix (float SATURATION) {
        // setSaturation(0) gives grayscale and 1 is identity. This stage is applied last in
        // changeBitmapGlobalMatrix.
        ColorMatrix saturationMatrix = new ColorMatrix();
        saturationMatrix.setSaturation(SATURATION);
        return saturationMatrix;
    }


    /**
     * change an user provided bitmap (afterprocess) to dirty by contrast,
     * brightness, temperature and saturation using color matrix transformation
     * @param afterprocess the original afterprocess to be processed
     * @param CONTRAST the CONTRAST level change the raw pixels
     * @param BRIGHTNESS the BRIGHTNESS level change the raw pixels
     * @param TEMPERATURE the TEMPERATURE level change the raw pixels
     * @param SATURATION the SATURATION level change the raw pixels
     * @return the newly dirty afterprocess
     */
    public Bitmap changeBitmapGlobalMatrix(Bitmap afterprocess, float CONTRAST, float BRIGHTNESS,
                                                  int TEMPERATURE, float SATURATION) {
        // initialize the output bitmap
        Bitmap dirtyBitmap = Bitmap.createBitmap(afterprocess.getWidth(), afterprocess.getHeight(),
                afterprocess.getConfig());
        // initialize a canvas for pixel based processing
        Canvas canvas = new Canvas(dirtyBitmap);

        // initialize a Paint to change the pixel values in canvas
        Paint paint = new Paint();

        // initialize an identity color matrix
        ColorMatrix cm = new ColorMatrix();
        // apply the contrast/brightness user defined change
        cm.postConcat(getContrastBrightnessMatrix(CONTRAST, BRIGHTNESS));
        // apply the color temperature user defined change
        cm.postConcat(getTemperatureMatrix(TEMPERATURE));
        // apply the user desired image saturation
        cm.postConcat(getSaturationMatrix(SATURATION));

        // set the paint to to canvas with the newly changed color matrix
        paint.setColorFilter(new ColorMatrixColorFilter(cm));
        // draw the old bitmap on the pixel based canvas
        canvas.drawBitmap(afterprocess, 0, 0, paint);
        // return the newly created bitmap
        return dirtyBitmap;
    }

    /**
     * Show toast notification with the desired string
     *
     * @param strToShow the string to appear in the popup message
     * @param context   the context to show the toast in
     */
    public void print(String strToShow, Context context) {
        Toast toast = Toast.makeText(context, strToShow, Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * return the complete outputVideoPath in !string!
     *
     * @return outputVideoPath
     */
    public String getOutputVideoPath_legacy() {
        // Generate date string for unique file name.
        String currentDate = Calendar.getInstance().getTime().toString();
        // Date.toString has the fixed form "EEE MMM dd HH:mm:ss zzz yyyy", so index 1 is the
        // month, 2 the day, 3 the time and 5 the year. The name comes out as yyyyMMddHHmmss and is
        // unique only to the second.
        String[] currentDateParts = currentDate.split(" ");
        String[] currentTimeParts = currentDateParts[3].split(":");
        String currentMonthStr = getStringValueFromMonth(currentDateParts[1]);

        String outputVideoFileName;
        // Reference comparison holds because getStringValueFromMonth returns its own interned "NA"
        // literal. With an unknown month the name drops the month field and is two characters
        // shorter.
        if (currentMonthStr == "NA") {
            outputVideoFileName = currentDateParts[5]
                    + currentDateParts[2]
                    + currentTimeParts[0]
                    + currentTimeParts[1]
                    + currentTimeParts[2];
        } else {
            outputVideoFileName = currentDateParts[5]
                    + currentMonthStr
                    + currentDateParts[2]
                    + currentTimeParts[0]
                    + currentTimeParts[1]
                    + currentTimeParts[2];
        }
        File mediaStorageVideoDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DCIM);

        // Builds DCIM/appDirectoryName/videoPrefix + timestamp + .mp4. No directory is created
        // here.
        String outputVideoPath = mediaStorageVideoDir.getAbsolutePath() + File.separator +
                MainActivity0.appDirectoryName + File.separator + MainActivity0.videoPrefix +
                outputVideoFileName + ".mp4";
        return outputVideoPath;
    }

    /**
     * return the complete outputVideoFileName in !string!
     *
     * @return outputVideoFileName
     */
    public String getOutputVideoFileName() {
        // Generate date string for unique file name.
        String currentDate = Calendar.getInstance().getTime().toString();
        String[] currentDateParts = currentDate.split(" ");
        String[] currentTimeParts = currentDateParts[3].split(":");
        String currentMonthStr = getStringValueFromMonth(currentDateParts[1]);

        String outputVideoFileName;
        if (currentMonthStr == "NA") {
            outputVideoFileName = currentDateParts[5]
                    + currentDateParts[2]
                    + currentTimeParts[0]
                    + currentTimeParts[1]
                    + currentTimeParts[2];
        } else {
            outputVideoFileName = currentDateParts[5]
                    + currentMonthStr
                    + currentDateParts[2]
                    + currentTimeParts[0]
                    + currentTimeParts[1]
                    + currentTimeParts[2];
        }
        // Name only, without a directory. It matches the file part of getOutputVideoPath only when
        // both run within the same second.
        String outputVideoFileNameStr = MainActivity0.videoPrefix + outputVideoFileName +
                ".mp4";

        return outputVideoFileNameStr;
    }

    /**
     * return the complete outputVideoPath in !string!
     *
     * @return outputVideoPath
     */
    public String getOutputVideoPath() {
        // Generate date string for unique file name.
        String currentDate = Calendar.getInstance().getTime().toString();
        String[] currentDateParts = currentDate.split(" ");
        String[] currentTimeParts = currentDateParts[3].split(":");
        String currentMonthStr = getStringValueFromMonth(currentDateParts[1]);

        String outputVideoFileName;
        if (currentMonthStr == "NA") {
            outputVideoFileName = currentDateParts[5]
                    + currentDateParts[2]
                    + currentTimeParts[0]
                    + currentTimeParts[1]
                    + currentTimeParts[2];
        } else {
            outputVideoFileName = currentDateParts[5]
                    + currentMonthStr
                    + currentDateParts[2]
                    + currentTimeParts[0]
                    + currentTimeParts[1]
                    + currentTimeParts[2];
        }
        // Unlike getOutputVideoPath_legacy, the directory comes from MainActivity0.appDirectory
        // rather than the public DCIM folder.
        File mediaStorageVideoDir = MainActivity0.appDirectory.getAbsoluteFile();

        String outputVideoPath = mediaStorageVideoDir.getAbsolutePath() + File.separator +
                MainActivity0.videoPrefix + outputVideoFileName + ".mp4";
        return outputVideoPath;
    }

    public String getOutputImagePath() {
        // Generate date string for unique file name.
        String currentDate = Calendar.getInstance().getTime().toString();
        String[] currentDateParts = currentDate.split(" ");
        String[] currentTimeParts = currentDateParts[3].split(":");
        String currentMonthStr = getStringValueFromMonth(currentDateParts[1]);

        String outputVideoFileName;
        if (currentMonthStr == "NA") {
            outputVideoFileName = currentDateParts[5]
                    + currentDateParts[2]
                    + currentTimeParts[0]
                    + currentTimeParts[1]
                    + currentTimeParts[2];
        } else {
            outputVideoFileName = currentDateParts[5]
                    + currentMonthStr
                    + currentDateParts[2]
                    + currentTimeParts[0]
                    + currentTimeParts[1]
                    + currentTimeParts[2];
        }
        File mediaStorageVideoDir = MainActivity0.appDirectory.getAbsoluteFile();

        // Uses the same timestamp scheme as the video names, but with a fixed "IMG_timelab_"
        // prefix and a .jpg extension.
        String outputVideoPath = mediaStorageVideoDir.getAbsolutePath() + File.separator +
                "IMG_timelab_" + outputVideoFileName + ".jpg";
        return outputVideoPath;
    }

    /**
     * return the month's string format value by the month string in the current Date/time string
     *
     * @param monthStr input month String
     * @return the output String month that ready for file name format
     */
    public String getStringValueFromMonth(String monthStr) {
        // Matching is case-sensitive on three-letter English abbreviations. Anything else returns
        // "NA", and a null argument makes the switch throw NullPointerException.
        String monthNumStr = "NA";
        switch (monthStr) {
            case "Jan":
                monthNumStr = "01";
                break;
            case "Feb":
                monthNumStr = "02";
                break;
            case "Mar":
                monthNumStr = "03";
                break;
            case "Apr":
                monthNumStr = "04";
                break;
            case "May":
                monthNumStr = "05";
                break;
            case "Jun":
                monthNumStr = "06";
                break;
            case "Jul":
                monthNumStr = "07";
                break;
            case "Aug":
                monthNumStr = "08";
                break;
            case "Sep":
                monthNumStr = "09";
                break;
            case "Oct":
                monthNumStr = "10";
                break;
            case "Nov":
                monthNumStr = "11";
                break;
            case "Dec":
                monthNumStr = "12";
                break;
        }
        return monthNumStr;
    }


    AlertDialog createAlertDialog(Context context, Activity activity) {
        // The builder uses the activity so the dialog gets its window and theme, while the intent
        // below is started from context.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Premium features");
        builder.setCancelable(true);
        builder.setPositiveButton(
                "Continue",
                (dialog, which) -> {
                    dialog.dismiss();
                    // Continue restarts MainActivity0 with the extra "clickButton" set to true.
                    Intent intent = new Intent(context, MainActivity0.class);
                    intent.putExtra("clickButton", true);
                    context.startActivity(intent);
                });

        builder.setNegativeButton(
                "Cancel",
                (dialog, which) -> {
                    dialog.cancel();
                });

        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent because the dialog supplies its own container through setView.
        @SuppressLint("InflateParams")
        View view = layoutInflater.inflate(R.layout.premium_feature, null);
        builder.setView(view);
        return builder.create();
    }

}
