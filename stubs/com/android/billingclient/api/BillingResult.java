// Stand-in for the Play billing library's BillingResult: the response code of a call
// (BillingClient.OK and the other codes there).
package com.android.billingclient.api;

public class BillingResult {

    /**
     * A public field here; the library reads it through getResponseCode().
     */
    public final int responseCode;

    public BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }
}
