package com.dalverex.timelab;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;

import androidx.exifinterface.media.ExifInterface;

import com.android.billingclient.api.BillingClient;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;

/** What the tests share: the app's static state reset, the launch from the launcher, photos. */
final class TestSupport {

    static void resetState() {
        BillingClient.clearPurchases();
        MainActivity0.isPremiumPurchased = false;
        MainActivity.imageArray.clear();
        VideoRenderActivity.light_painting = false;
        VideoRenderActivity.is_edited = false;
        VideoRenderActivity.stackFrames = 3;
        VideoRenderActivity.contrast = 1f;
        VideoRenderActivity.saturation = 1f;
        VideoRenderActivity.brightness = 0f;
    }

    /** Opens the home screen from the launcher intent, as the launcher does, and lets billing answer. */
    static MainActivity0 launchHome(boolean grantStorage) {
        Application app = RuntimeEnvironment.getApplication();
        if (grantStorage) shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity0 home = Robolectric.buildActivity(MainActivity0.class, launch).setup().get();
        idle();
        return home;
    }

    /** A premium user: a purchase recorded in the billing stand-in, found by MainActivity0's own query. */
    static MainActivity0 launchPremiumHome() {
        BillingClient.recordPurchase(MainActivity0.inAppItemPremium);
        return launchHome(true);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, while background tasks run. */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 120_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out");
            Thread.sleep(20);
            idle();
        }
    }

    static Bitmap solid(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    /** Writes a JPEG, with EXIF DateTime ("yyyy:MM:dd HH:mm:ss") unless it is null. */
    static Uri writePhoto(String name, Bitmap bitmap, String dateTime) throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        if (dateTime != null) {
            ExifInterface exif = new ExifInterface(file.getAbsolutePath());
            exif.setAttribute(ExifInterface.TAG_DATETIME, dateTime);
            exif.saveAttributes();
        }
        return Uri.fromFile(file);
    }
}
