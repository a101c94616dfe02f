// Stand-in for the AdMob library's logging helper: logError logs an error.
package com.google.android.gms.ads.internal;

import android.util.Log;

public class AdsLog {

    public static void logError(String message, Throwable error) {
        Log.e("Ads", message, error);
    }
}
