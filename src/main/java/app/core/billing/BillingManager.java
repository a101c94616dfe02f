/*
 * Wraps a BillingClient for one activity. The constructor starts a connection at once. Later work
 * is handed in as a Runnable that connectAndRun runs only after setup reports OK.
 * SkuDetailsQueryRequest and PurchaseFlowRequest package the query and launch calls as such
 * Runnables, because querySkuDetails and launchPurchaseFlow go straight to the client without
 * waiting. Purchase results come back through onPurchasesUpdated, which checks the signature of
 * each purchase before the pro pref is touched.
 */
package app.core.billing;

import android.app.Activity;
import android.util.Log;

import app.banner.BannerUtil;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.io.IOException;
import java.util.List;

/**
 * Talks to the billing service for one activity: connects, queries products, starts purchase
 * flows and takes in purchases. A purchase of "pro" turns on iap_proVersionEnabled only when its
 * signature verifies against the app's public key.
 */
public class BillingManager implements PurchasesUpdatedListener {

    private static final String TAG = "BillingManager";

    // The app's Base64 RSA public key from the store console; the project ships none, so no
    // purchase can verify
    private static final String BASE64_ENCODED_PUBLIC_KEY = "";

    public final Activity activity;
    public final BillingUpdatesListener updatesListener;
    public final BillingClient billingClient;
    // True once the service connection is set up
    public boolean serviceConnected;

    public BillingManager(Activity activity, BillingUpdatesListener updatesListener) {
        this.activity = activity;
        this.updatesListener = updatesListener;
        // Passing this as the listener routes every purchase result to onPurchasesUpdated below.
        billingClient = new BillingClient(activity, this);
        // Connects with nothing to run. A failed setup only logs, so serviceConnected stays false.
        connectAndRun(null);
    }

    /**
     * Connects to the billing service, then runs the request (if any) once connected.
     */
    public void connectAndRun(final Runnable request) {
        // The request runs inside the setup callback and only on an OK response. On failure it is
        // dropped and never retried.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                if (result.responseCode != BillingClient.OK) {
                    Log.w(TAG, "Billing setup failed: " + result.responseCode);
                    return;
                }
                serviceConnected = true;
                // request is null for the constructor's own connect.
                if (request != null) request.run();
            }
        });
    }

    public void querySkuDetails(String itemType, List<String> skus, SkuDetailsResponseListener listener) {
        // serviceConnected is not checked here, so the connection must already be up, as it is
        // when SkuDetailsQueryRequest runs from connectAndRun.
        billingClient.querySkuDetailsAsync(itemType, skus, listener);
    }

    public void launchPurchaseFlow(SkuDetails skuDetails, String oldSku) {
        // A failed launch only logs. The outcome of a successful launch arrives later in
        // onPurchasesUpdated.
        BillingResult result = billingClient.launchBillingFlow(activity, skuDetails, oldSku);
        if (result.responseCode != BillingClient.OK) Log.w(TAG, "Purchase flow failed: " + result.responseCode);
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        // A non-OK result or a null list is ignored as a whole. Each purchase in an OK list is
        // handled on its own.
        if (result.responseCode != BillingClient.OK || purchases == null) return;
        for (Purchase purchase : purchases) handlePurchase(purchase);
    }

    private void handlePurchase(Purchase purchase) {
        try {
            // The signature check comes first. An unverified signature or an IOException returns
            // before the SKU is read, so no pref is written.
            if (!BannerUtil.verifySignature(BASE64_ENCODED_PUBLIC_KEY, purchase.getOriginalJson(), purchase.getSignature())) {
                Log.w(TAG, "Purchase signature not verified");
                return;
            }
        } catch (IOException e) {
            Log.w(TAG, "Purchase signature not verified", e);
            return;
        }
        // Only the "pro" SKU sets the pref. Other verified SKUs change nothing, and nothing here
        // ever sets it back to false.
        if ("pro".equals(purchase.getSku()))
            BannerUtil.putBooleanPref(activity, "iap_proVersionEnabled", true);
    }

    /**
     * Receives billing updates for the screen that owns the manager.
     */
    public interface BillingUpdatesListener {
    }
}
