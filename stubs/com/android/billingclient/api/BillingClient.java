// Stand-in for the Play billing library's BillingClient. There is no Play store here, so it
// answers unpaid: a connection succeeds, but no product is offered (queries answer
// ITEM_UNAVAILABLE) and no purchase ever arrives. Only a test's own call changes that:
// offerForTest(details) puts a product on offer, reportPurchaseForTest(purchase) delivers a
// purchase to this client's listener, resetForTest() withdraws every offer.
// Answers are given at once, on the calling thread.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BillingClient {

    // Response codes
    public static final int SERVICE_DISCONNECTED = -1;
    public static final int OK = 0;
    public static final int ITEM_UNAVAILABLE = 4;

    // Products on offer, by product id
    private static final Map<String, SkuDetails> offered = new LinkedHashMap<>();

    private final PurchasesUpdatedListener purchasesListener;
    private boolean ready;

    /**
     * A public constructor here; the library's client is abstract, is made through
     * BillingClient.newBuilder(context), and uses the context to bind to the Play Store service.
     */
    public BillingClient(Context context, PurchasesUpdatedListener purchasesListener) {
        this.purchasesListener = purchasesListener;
    }

    public static void offerForTest(SkuDetails details) {
        synchronized (offered) {
            offered.put(details.getSku(), details);
        }
    }

    public static void resetForTest() {
        synchronized (offered) {
            offered.clear();
        }
    }

    public void startConnection(BillingClientStateListener listener) {
        ready = true;
        listener.onBillingSetupFinished(new BillingResult(OK));
    }

    // Answers with the offered products among skus of the given type
    public void querySkuDetailsAsync(String itemType, List<String> skus, SkuDetailsResponseListener listener) {
        if (!ready) {
            listener.onSkuDetailsResponse(new BillingResult(SERVICE_DISCONNECTED), Collections.<SkuDetails>emptyList());
            return;
        }
        List<SkuDetails> found = new ArrayList<>();
        synchronized (offered) {
            for (String sku : skus) {
                SkuDetails details = offered.get(sku);
                if (details != null && details.getType().equals(itemType)) found.add(details);
            }
        }
        listener.onSkuDetailsResponse(new BillingResult(found.isEmpty() ? ITEM_UNAVAILABLE : OK), found);
    }

    // Opens the purchase flow for an offered product. No store screen exists, so the flow stays
    // open until a test reports a purchase; oldSku names a subscription being replaced.
    public BillingResult launchBillingFlow(Activity activity, SkuDetails details, String oldSku) {
        // The product and old SKU come in directly here, whereas the library's launchBillingFlow
        // takes them wrapped in BillingFlowParams.
        if (!ready) return new BillingResult(SERVICE_DISCONNECTED);
        synchronized (offered) {
            if (!offered.containsKey(details.getSku())) return new BillingResult(ITEM_UNAVAILABLE);
        }
        return new BillingResult(OK);
    }

    public void reportPurchaseForTest(Purchase purchase) {
        if (!ready) throw new IllegalStateException("Billing client not connected");
        purchasesListener.onPurchasesUpdated(new BillingResult(OK), Collections.singletonList(purchase));
    }
}
