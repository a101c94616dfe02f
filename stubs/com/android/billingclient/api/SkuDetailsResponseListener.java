// Stand-in for the Play billing library's product details listener.
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {

    // Called with the query's result and the details found (empty on failure)
    void onSkuDetailsResponse(BillingResult result, List<SkuDetails> skuDetailsList);
}
