// Stand-in for AdMob's AdListener: the ad events, each empty until overridden.
package com.google.android.gms.ads;

/**
 * Only three events exist here; the library's listener has more, such as onAdFailedToLoad.
 */
public abstract class AdListener {

    public void onAdLoaded() {}

    public void onAdOpened() {}

    public void onAdClosed() {}
}
