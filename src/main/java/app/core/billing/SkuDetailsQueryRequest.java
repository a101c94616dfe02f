/*
 * Captures a product list, an item type and a listener so that one querySkuDetails call can be
 * deferred as a Runnable that connectAndRun runs after setup. Nothing is queried until run, and
 * each run sends a new query.
 */
package app.core.billing;

import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.List;

/**
 * Queries the details of products of one type ("inapp" or "subs"); run it once the manager is
 * connected. The listener gets the result.
 */
public class SkuDetailsQueryRequest implements Runnable {

    private final BillingManager manager;
    private final List<String> skus;
    private final String itemType;
    private final SkuDetailsResponseListener listener;

    public SkuDetailsQueryRequest(BillingManager manager, List<String> skus, String itemType, SkuDetailsResponseListener listener) {
        this.manager = manager;
        this.skus = skus;
        this.itemType = itemType;
        this.listener = listener;
    }

    @Override
    public void run() {
        // querySkuDetails takes the item type first, the reverse of this constructor's order.
        manager.querySkuDetails(itemType, skus, listener);
    }
}
