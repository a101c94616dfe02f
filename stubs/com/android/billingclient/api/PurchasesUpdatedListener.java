// Stand-in for the Play billing library's PurchasesUpdatedListener.
package com.android.billingclient.api;

import b.a.a.a.g;

import java.util.List;

public interface PurchasesUpdatedListener {

    void onPurchasesUpdated(g result, List<Purchase> purchases);
}
