// Stand-in for the Play billing library's BillingClientStateListener.
package com.android.billingclient.api;

import b.a.a.a.g;

public interface BillingClientStateListener {

    void onBillingSetupFinished(g result);
}
