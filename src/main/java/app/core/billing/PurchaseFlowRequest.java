/*
 * Bundles the arguments of one launchPurchaseFlow call into a Runnable, so the launch can wait in
 * connectAndRun until the billing connection is set up. Each run launches the flow again.
 */
package app.core.billing;

import com.android.billingclient.api.SkuDetails;

/**
 * Starts the purchase flow for one product; run it once the manager is connected.
 */
public class PurchaseFlowRequest implements Runnable {

    private final BillingManager manager;
    // Subscription being replaced, or null
    private final String oldSku;
    private final SkuDetails skuDetails;

    public PurchaseFlowRequest(BillingManager manager, String oldSku, SkuDetails skuDetails) {
        this.manager = manager;
        this.oldSku = oldSku;
        this.skuDetails = skuDetails;
    }

    @Override
    public void run() {
        manager.launchPurchaseFlow(skuDetails, oldSku);
    }
}
