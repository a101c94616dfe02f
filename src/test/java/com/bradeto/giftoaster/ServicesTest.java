/*
 * Checks the upgrade offer, the rate prompt and the interstitial counter, using test hooks on
 * BillingClient and Robolectric dialogs. Upgrade tests tap the toolbar item on MainActivity and
 * inspect the dialog shown once the offer query answers. Offers are set through static calls, so
 * @After withdraws them, keeping each test independent of the ones before it. The rate and
 * interstitial tests count starts or taps and check what is shown or stored after each step.
 */
package com.bradeto.giftoaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import app.banner.BannerUtil;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void withdrawOffers() {
        // offerForTest is static, so without this reset an offer made in one test would still be
        // present in the next.
        BillingClient.resetForTest();
    }

    private static AlertDialog tapUpgrade(MainActivity activity) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        MenuItem upgrade = toolbar.getMenu().findItem(R.id.action_upgrade);
        // The item must be visible before it is selected, which also checks that pro is not yet
        // on.
        assertTrue(upgrade.isVisible());
        activity.onOptionsItemSelected(upgrade);
        // The dialog appears only after the query answers on the main looper, so idling is needed
        // before reading the latest dialog.
        ShadowLooper.idleMainLooper();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void upgradeWithoutOfferShowsFailureAndProStaysOff() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog dialog = tapUpgrade(activity);
        assertEquals(activity.getString(R.string.dialog_iapQueryFailed_text),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertFalse(BannerUtil.isProVersionEnabled(activity));
        assertEquals(View.VISIBLE, activity.adView.getVisibility());
    }

    @Test
    public void offeredUpgradeShowsPriceAndUnsignedPurchaseGrantsNothing() throws Exception {
        // Offers product "pro" at "$1.99". The positive button's label embeds that price.
        BillingClient.offerForTest(new SkuDetails("{\"productId\":\"pro\",\"type\":\"inapp\",\"price\":\"$1.99\"}"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog dialog = tapUpgrade(activity);
        assertEquals("Upgrade ($1.99)", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        String json = "{\"productId\":\"pro\",\"purchaseToken\":\"token\",\"purchaseState\":0}";
        // A purchase of "pro" reported with this signature value must not turn pro on.
        activity.billingManager.billingClient.reportPurchaseForTest(new Purchase(json, "c2lnbmF0dXJl"));
        assertFalse(BannerUtil.isProVersionEnabled(activity));
    }

    @Test
    public void ratePromptShowsOnFifthStartAndNotAfterNo() {
        Application app = RuntimeEnvironment.getApplication();
        // Each start runs as if permission was already given.
        shadowOf(app).grantPermissions(MainActivity.requiredPermissions);
        // Sets the install time to the current moment, not the host's zero value.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).firstInstallTime = System.currentTimeMillis();
        // Clears the library's static dialog reference, which may be left over from an activity
        // started earlier in this JVM.
        com.kobakei.ratethisapp.RateThisApp.sDialogRef = null;
        for (int start = 1; start <= 4; start++) {
            Robolectric.buildActivity(MainActivity.class).setup();
            ShadowLooper.idleMainLooper();
            assertTrue("start " + start, ShadowDialog.getShownDialogs().isEmpty());
        }
        Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper();
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();

        Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper();
        // Exactly one dialog was shown across all six starts, and it stays closed.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertFalse(prompt.isShowing());
    }

    @Test
    public void interstitialCounterResetsWhenAdCloses() throws Exception {
        String[] paths = {
                TestSupport.writeJpeg(tmp.getRoot(), "a.jpg", 64, 48, Color.RED).getPath(),
                TestSupport.writeJpeg(tmp.getRoot(), "b.jpg", 64, 48, Color.BLUE).getPath()};
        // Two JPEGs as source type 2, with "ed_rt" set to 1.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditActivity.class)
                .putExtra("ed_st", 2).putExtra("ed_rt", 1).putExtra("ed_sl", paths);
        EditActivity activity = Robolectric.buildActivity(EditActivity.class, intent).setup().get();
        TestSupport.settle();
        // The make button is an action view in the appcompat action bar, so it is clicked directly
        // rather than selected as a menu item.
        Toolbar bar = activity.findViewById(android.support.v7.appcompat.R.id.action_bar);
        View make = bar.getMenu().findItem(R.id.menuMakeButton).getActionView();
        // Each tap adds one to the stored "admob_interstitialCount", reaching 3.
        for (int tap = 1; tap <= 3; tap++)
            make.performClick();
        assertEquals(3, BannerUtil.getIntPref(activity, "admob_interstitialCount", 0));
        // The fourth tap brings the count back to 0, and a loaded interstitial is available again
        // afterwards.
        make.performClick();
        assertEquals(0, BannerUtil.getIntPref(activity, "admob_interstitialCount", 0));
        assertTrue(activity.interstitialAd.isLoaded());
    }
}
