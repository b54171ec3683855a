/*
 * Serves as the launch screen: it sets up the app's DCIM folder, the ad request, a rewarded ad and
 * a Play Billing client, then wires buttons that open the video list, camera and timelapse screens
 * once storage write permission is held. Premium status first comes from saved preferences, then
 * from billing: the connection callback and each onResume call getPurchasedItem, which hands the
 * owned purchases to updatePremiumState to set the static isPremiumPurchased flag, the button icon
 * and the stored isPurchased key. Continue in the premium dialog runs premiumBtnAction, which
 * queries SKU details and launches the purchase flow, and onPurchasesUpdated then acknowledges the
 * purchases and applies them again. Several values, such as maxImages, appDirectory and the ad
 * objects, are exposed as public statics.
 */
package com.dalverex.timelab;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.play.core.missingsplits.MissingSplitsManagerFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Registered as the billing client's listener in onCreate, so results of launchBillingFlow arrive
 * in onPurchasesUpdated.
 */
public class MainActivity0 extends AppCompatActivity implements PurchasesUpdatedListener {

    public static String appDirectoryName = "TimeLab";
    /**
     * Image cap, assigned MAX_IMAGES_PREMIUM in both onCreate branches and again on every
     * updatePremiumState call.
     */
    public static int maxImages;
    /**
     * Only this SKU is placed in skuList and offered for purchase; the other two are only matched
     * when reading owned purchases, and any of the three counts as premium.
     */
    static String inAppItemPremium = "com.dalverex.timelab.timelapse.premium";
    static String inAppItemPremiumLightPainting = "com.dalverex.timelab.premium.light.painting";
    static String inAppItemPremiumVideoEncode = "com.dalverex.timelab.premium.video.encode";

    public static boolean isHardwareSupported;
    /**
     * Reset and recomputed by updatePremiumState from the latest purchase list, and read by
     * premiumBtnAction to decide whether to start a purchase.
     */
    public static boolean isPremiumPurchased;

    public static int MAX_IMAGES_PREMIUM = 15000;
    /**
     * Overwritten in onCreate from the stored availableTrials value, which defaults to 5 when
     * nothing is stored.
     */
    public static int availableTrials = 5;
    public static boolean videoOrImageMode = false;
    public static boolean timelapseOrlightTrail = true;
    public static String videoPrefix = "VID_timelab_";
    public static AdRequest adRequest;
    public static RewardedVideoAd mRewardedVideoAd;
    public static File appDirectory;
    static Utilities utilities = new Utilities();
    SharedPreferences preferences;

    private BillingClient billingClient;
    List<String> skuList = new ArrayList<>();
    /**
     * Becomes true only after a billing setup that returns OK; purchaseItem shows a message
     * instead of querying until then.
     */
    boolean isConnectedToGooglePlay = false;

    Button premium;
    ImageView imageViewCalc;
    ImageView intervalometer;
    ImageView info;
    ImageView websitebtn;
    Button lightTrailBtn;

    ImageView imageViewlighttrails;

    AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener;

    private int currentVersion = 0;

    int savedVersionCode;

    public static AdView mAdView;

    public static String HQ = "high";
    public static String LQ = "low";
    public static String MAXQ = "max";

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Checked before super.onCreate; when required splits are missing this returns at once, so
        // none of the activity's setup below runs.
        boolean isRestart = MissingSplitsManagerFactory.create(this).disableAppIfMissingRequiredSplits();
        if (isRestart) {
            // Skip running code that depends on the missing split.
            return;
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main0);
        getSupportActionBar().hide();

        // Resolves to a TimeLab folder under the shared DCIM directory; the folder is only created
        // when write permission is held, here and again in each button handler.
        appDirectory = new File (Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),appDirectoryName);

        adRequest = new AdRequest.Builder()
                .build();

        // enablePendingPurchases must be called before build; with this activity as listener,
        // purchase results come back to onPurchasesUpdated.
        billingClient = BillingClient.newBuilder(this)
                .enablePendingPurchases()
                .setListener(this)
                .build();

        acknowledgePurchaseResponseListener = new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                utilities.print("Purchase acknowledged", getApplicationContext());
            }
        };
        skuList.add(inAppItemPremium);
        // The connection is asynchronous, and its success callback queries owned purchases, which
        // uses preferences and the premium button; both are assigned further down, so they must be
        // set before any purchase result is handled.
        connectToGooglePlay();

        if ( isWriteStoragePermissionGranted()) {
            // App dir
            if (!appDirectory.exists() || !appDirectory.isDirectory()) {
                appDirectory.mkdirs();
            }
        }
        utilities.readCSVFromAssetFolder(getApplicationContext());
        // Clears the shared image list on every creation, and again on every resume.
        resetValues();

        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        savedVersionCode = preferences.getInt("savedVersionCode", 0);
        boolean isPurchased = preferences.getBoolean("isPurchased", false);
        boolean isPurchasedVideoEncode = preferences.getBoolean("isPurchasedVideoEncode", false);
        boolean isPurchasedLightPainting = preferences.getBoolean("isPurchasedLightPainting", false);
        availableTrials = preferences.getInt("availableTrials", 5);
        boolean hasPremium = false;

        // Any of the three stored flags counts as premium at start; this cached value stands until
        // billing reports the owned purchases.
        if (isPurchased || isPurchasedVideoEncode || isPurchasedLightPainting) {
            hasPremium = true;
        }

        isHardwareSupported = isHardwareCompatible();

        // The rewarded ad is fetched once here with the application context and kept in a static
        // field.
        mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this.getApplicationContext());
        mRewardedVideoAd.loadAd("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", new AdRequest.Builder().build());

        Button createTimelapse = findViewById(R.id.createTimelapse);
        Button captureNew = findViewById(R.id.captureNew);
        premium = findViewById(R.id.premiumStatus);
        ImageView listVideo = findViewById(R.id.listVideoBtn);

        if (hasPremium) {
            maxImages = MAX_IMAGES_PREMIUM;
            premium.setCompoundDrawablesWithIntrinsicBounds( 0, 0, R.drawable.premiumon, 0);
            premium.setText("");
        }
        else {
            maxImages = MAX_IMAGES_PREMIUM;
            premium.setCompoundDrawablesWithIntrinsicBounds( 0, 0, R.drawable.premiumoff, 0);
        }

        listVideo.setOnClickListener(view1 -> {
            if (isWriteStoragePermissionGranted()) {
                // App dir
                if (!appDirectory.exists() || !appDirectory.isDirectory()) {
                    appDirectory.mkdirs();
                }
                Intent intent = new Intent(getApplicationContext(), ActivityVideoList.class);
                startActivityForResult(intent, 0);
            }
        });



        // One dialog is built here and reused by the premium button and by the showPremium intent
        // extra.
        AlertDialog.Builder builderPremium = new AlertDialog.Builder(this);
        builderPremium.setTitle("Premium features");
        builderPremium.setCancelable(true);

        builderPremium.setPositiveButton(
                "Continue",
                (dialog, id) -> {
                    premiumBtnAction();
                });

        builderPremium.setNegativeButton(
                "Cancel",
                (dialog, id) -> dialog.cancel());

        final LayoutInflater layoutInflater = (LayoutInflater)getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View premiumView = layoutInflater.inflate(R.layout.premium_feature, null);

        builderPremium.setView(premiumView);

        AlertDialog alertDialog = builderPremium.create();

        // Captured once at creation, so the button's "already purchased" check follows the stored
        // flags, not later billing updates to isPremiumPurchased.
        final boolean finalHasPremium = hasPremium;
        premium.setOnClickListener(view12 -> {
            if (finalHasPremium){
                utilities.print("Item already purchased", getApplicationContext());
            }
            else{
                alertDialog.show();
            }
        });

        try {
            // If the package lookup fails, currentVersion stays 0, and Learn More would then store
            // 0.
            currentVersion = getApplicationContext().getPackageManager().getPackageInfo(this.getPackageName(),0).versionCode;
        }
        catch (PackageManager.NameNotFoundException e1) {e1.printStackTrace();}

        AlertDialog.Builder builderWhatsNew = new AlertDialog.Builder(this);
        builderWhatsNew.setCancelable(true);

        builderWhatsNew.setPositiveButton(
                "Learn More",
                (dialog, id) -> {
                    // The version is stored only from this button; cancelling the dialog leaves
                    // the stored code unchanged, so it shows again at the next launch.
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putInt("savedVersionCode",currentVersion);
                    editor.apply();
                    dialog.dismiss();
                    String url = "https://www.photo-app.example/motion-camera-a-long-exposure-camera-for-android/";
                    Intent browserIntent = new Intent();
                    browserIntent.setAction(Intent.ACTION_VIEW);
                    browserIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                    browserIntent.setData(Uri.parse(url));
                    startActivity(browserIntent);
                });

        LayoutInflater layoutInflaterWhatsNew = (LayoutInflater)getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View viewWhatsNew = layoutInflaterWhatsNew.inflate(R.layout.whats_new_layout_image, null);

        builderWhatsNew.setView(viewWhatsNew);

        AlertDialog alertWhatsNew = builderWhatsNew.create();

        // Shown while the stored code is below 69. The window size is applied after show(); on a
        // 1080×2340 screen it becomes 972×1404 pixels.
        if(savedVersionCode < 69) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            int height = displayMetrics.heightPixels;
            int width = displayMetrics.widthPixels;
            alertWhatsNew.show();
            alertWhatsNew.getWindow().setLayout((int) (width * 0.9), (int) (height * 0.6));
        }

        Intent intent = getIntent();
        boolean value = intent.getBooleanExtra("clickButton", false);
        if (value){
            // Both extras act 300 ms later, after onCreate has returned; premiumBtnAction then
            // still needs billing to be connected, or it only shows a message.
            new Handler().postDelayed(() -> premiumBtnAction(), 300);
        }

        boolean showPremium = intent.getBooleanExtra("showPremium", false);
        if (showPremium){
            new Handler().postDelayed(() -> alertDialog.show(), 300);
        }

        // The capture, timelapse and video-list buttons follow one pattern: with permission, make
        // sure the folder exists, then start the screen for a result with request code 0; without
        // it, the first tap only asks for permission.
        captureNew.setOnClickListener(view13 -> {
            if ( isWriteStoragePermissionGranted()) {
                // App dir
                if (!appDirectory.exists() || !appDirectory.isDirectory()) {
                    appDirectory.mkdirs();
                }
                Intent cameraIntent = new Intent(getApplicationContext(), CameraActivity.class);
                startActivityForResult(cameraIntent, 0);
            }
        });

        createTimelapse.setOnClickListener(v -> {
            if ( isWriteStoragePermissionGranted()) {
                // App dir
                if (!appDirectory.exists() || !appDirectory.isDirectory()) {
                    appDirectory.mkdirs();
                }
                Intent timelapseIntent = new Intent(getApplicationContext(), MainActivity.class);
                startActivityForResult(timelapseIntent, 0);
            }


        });
    }


    /**
     * Requires at least four cores, API level 28 or newer, and at least 4 of total memory in whole
     * decimal gigabytes. The division truncates: 3,900,000,000 bytes gives 3 and fails, while
     * 4,100,000,000 gives 4 and passes.
     */
    private boolean isHardwareCompatible()
    {
        boolean hardwareCheck = false;
        int cores = Runtime.getRuntime().availableProcessors();
        int version = Build.VERSION.SDK_INT;
        ActivityManager.MemoryInfo mi = new  ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) getApplicationContext().getSystemService(ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);
        int ram = (int) (mi.totalMem/1000000000);

        if (cores>=4 && ram>=4 && version >= 28)
            hardwareCheck = true;

        return hardwareCheck;
    }

    /**
     * Reads the static flag set from billing, so before any purchase query finishes it is false
     * and a purchase is attempted.
     */
    private void premiumBtnAction(){
        if (isPremiumPurchased){
            utilities.print("Item already purchased", getApplicationContext());
        }
        else{
            purchaseItem(skuList);
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        resetValues();
        getPurchasedItem();
    }

    /**
     * Launches the package when it is installed and has a launch intent, does nothing if that
     * intent is null, and otherwise opens its store listing in a browsable view.
     */
    private void openApp(String packageName){
        if (isPackageInstalled(packageName, getApplicationContext().getPackageManager())) {
            Intent LaunchIntent = getPackageManager().getLaunchIntentForPackage(packageName);
            if (LaunchIntent != null) {
                startActivity(LaunchIntent);
            }
        } else {
            String url = "https://play.google.com/store/apps/details?id="+packageName;
            Intent i = new Intent();
            i.setAction(Intent.ACTION_VIEW);
            i.addCategory(Intent.CATEGORY_BROWSABLE);
            i.setData(Uri.parse(url));
            startActivity(i);
        }
    }

    /**
     * Empties the static image list held by MainActivity.
     */
    public void resetValues(){
        MainActivity.imageArray.clear();
    }

    /**
     * When permission is missing, this asks for it with request code 2 and returns false at once,
     * so the tap that called it does nothing more and the user has to tap again after granting.
     */
    public boolean isWriteStoragePermissionGranted() {
        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {

            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
            return false;
        }
    }

    /**
     * Creates the path and any missing parents when it is absent or is not a directory.
     */
    public void createOutputDirectory(String path) {
        File outputDirectory = new File(path);
        if (!outputDirectory.exists() || !outputDirectory.isDirectory()) {
            outputDirectory.mkdirs();
        }
    }

    /**
     * A null list leaves the current state as it is. Otherwise the flag is reset and set again if
     * any purchase matches one of the three SKUs: a list holding only the video-encode SKU turns
     * premium on and stores isPurchased true, while an empty list turns it off and stores false.
     */
    private void updatePremiumState(List<Purchase> purchases) {
        if (purchases == null) {
            return;
        }
        isPremiumPurchased = false;
        for (Purchase purchase : purchases) {
            if (purchase.getSku().equals(inAppItemPremium) || purchase.getSku().equals(inAppItemPremiumVideoEncode) || purchase.getSku().equals(inAppItemPremiumLightPainting)) {
                isPremiumPurchased = true;
            }
        }
        SharedPreferences.Editor editor = preferences.edit();
        if (isPremiumPurchased) {
            premium.setCompoundDrawablesWithIntrinsicBounds( 0, 0, R.drawable.premiumon, 0);

            premium.setText("");

            editor.putBoolean("isPurchased",true);
        }
        else{

            premium.setCompoundDrawablesWithIntrinsicBounds( 0, 0, R.drawable.premiumoff, 0);


            editor.putBoolean("isPurchased",false);
        }
        maxImages = MAX_IMAGES_PREMIUM;
        editor.apply();
    }

    /**
     * Reads in-app purchases synchronously from the billing client, so it can run from both
     * onResume and the setup callback.
     */
    public void getPurchasedItem() {
        Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
        updatePremiumState(purchasesResult.getPurchasesList());
    }

    // Launching the billing ui flow
    public void purchaseItem(final List<String> skuList) {
        // Without a finished setup nothing is queried and the user only sees a message.
        if (isConnectedToGooglePlay) {
            SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();

            builder.setSkusList(skuList)
                    .setType(BillingClient.SkuType.INAPP);

            billingClient.querySkuDetailsAsync(builder.build(), new SkuDetailsResponseListener() {
                @Override
                public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                    // Process the result.
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                        // One billing flow is launched for each returned SKU; skuList holds only
                        // the main premium item, so there is normally one flow.
                        for (SkuDetails skuDetails : skuDetailsList) {
                            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                    .setSkuDetails(skuDetails)
                                    .build();
                            billingClient.launchBillingFlow(MainActivity0.this, billingFlowParams).getResponseCode();
                        }
                    }
                }
            });
        } else {
            utilities.print("not connected to Google Play", getApplicationContext());
        }
    }

    public void connectToGooglePlay() {
        // Started once from onCreate; on disconnect only a message is shown, and
        // isConnectedToGooglePlay keeps its current value.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                    isConnectedToGooglePlay = true;
                    getPurchasedItem();
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
                utilities.print("Couldn't connect to Google Play Services", getApplicationContext());


            }
        });
    }

    // Called when purchases are updated
    // Processes the user's purchase based on the contents
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // Each purchase is acknowledged first, then premium state is recomputed from this update's
        // list alone.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                && purchases != null) {
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
            utilities.print("Purchase completed", getApplicationContext());

            updatePremiumState(purchases);

        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {

            // Handle an error caused by a user cancelling the purchase flow.
            utilities.print("Purchase cancelled", getApplicationContext());

        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            // Handle already owned
            utilities.print("Item already owned", getApplicationContext());
        } else {

            // Handle any other error codes.
            utilities.print("Purchase error: Please make sure your device is connected to Google Play online", getApplicationContext());
        }
    }

    /**
     * Only completed purchases are acknowledged; pending ones are skipped here, and purchases that
     * are already acknowledged are left alone.
     */
    void handlePurchase(Purchase purchase) {
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            // Acknowledge the purchase if it hasn't already been acknowledged
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);

            }
        }
    }


    /**
     * Treats getPackageInfo's NameNotFoundException as meaning the package is not installed.
     */
    private boolean isPackageInstalled(String packagename, PackageManager packageManager) {
        try {
            packageManager.getPackageInfo(packagename, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
