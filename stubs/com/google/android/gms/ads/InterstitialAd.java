// Stand-in for AdMob's InterstitialAd: a load is reported at once, and showing it opens and closes
// it straight away, as when the user closes the ad. No network, nothing drawn.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;

public class InterstitialAd {

    private String adUnitId;
    private AdListener listener;
    private boolean loaded;

    // Nothing is drawn, so the context is not kept
    public InterstitialAd(Context context) {}

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    /**
     * adUnitId is never checked here; the library's InterstitialAd throws IllegalStateException
     * when loadAd comes before setAdUnitId.
     */
    public void loadAd(AdRequest request) {
        loaded = true;
        if (listener != null) listener.onAdLoaded();
    }

    public boolean isLoaded() {
        return loaded;
    }

    // An ad is shown once; it must be loaded again before the next show
    public void show() {
        if (!loaded) return;
        loaded = false;
        if (listener != null) {
            listener.onAdOpened();
            listener.onAdClosed();
        }
    }
}
