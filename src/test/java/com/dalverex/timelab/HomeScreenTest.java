package com.dalverex.timelab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.widget.Button;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    @Before
    public void setUp() {
        TestSupport.resetState();
    }

    @Test
    public void whatsNewShowsUntilLearnMoreStoresTheVersion() {
        MainActivity0 home = TestSupport.launchHome(true);
        AlertDialog whatsNew = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(whatsNew.isShowing());

        whatsNew.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();

        assertEquals(69, PreferenceManager.getDefaultSharedPreferences(home).getInt("savedVersionCode", 0));
        Intent page = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertTrue(page.getDataString().startsWith("https://"));

        ShadowAlertDialog.reset();
        TestSupport.launchHome(true);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void withoutStoragePermissionAButtonAsksAndOpensNothing() {
        MainActivity0 home = TestSupport.launchHome(false);
        home.findViewById(R.id.createTimelapse).performClick();

        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(home).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(home).getNextStartedActivity().getAction());
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void withStoragePermissionTheButtonsOpenTheirScreens() {
        MainActivity0 home = TestSupport.launchHome(true);
        assertTrue(MainActivity0.appDirectory.isDirectory());

        home.findViewById(R.id.createTimelapse).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        home.findViewById(R.id.captureNew).performClick();
        assertEquals(CameraActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        home.findViewById(R.id.listVideoBtn).performClick();
        assertEquals(ActivityVideoList.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void purchaseEndsUnpaidInTheStandIn() {
        MainActivity0 home = TestSupport.launchHome(true);
        home.findViewById(R.id.premiumStatus).performClick();
        AlertDialog premiumDialog = ShadowAlertDialog.getLatestAlertDialog();
        premiumDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();

        assertEquals("Purchase cancelled", ShadowToast.getTextOfLatestToast());
        assertFalse(MainActivity0.isPremiumPurchased);
    }

    @Test
    public void aRecordedPurchaseMakesTheAppPremium() {
        MainActivity0 home = TestSupport.launchPremiumHome();
        assertTrue(MainActivity0.isPremiumPurchased);
        Button premium = home.findViewById(R.id.premiumStatus);
        assertEquals(R.drawable.premiumon, shadowOf(premium.getCompoundDrawables()[2]).getCreatedFromResId());

        // The next start reads the stored purchase, and the button says so.
        Button premiumAgain = TestSupport.launchHome(true).findViewById(R.id.premiumStatus);
        premiumAgain.performClick();
        assertEquals("Item already purchased", ShadowToast.getTextOfLatestToast());
    }
}
