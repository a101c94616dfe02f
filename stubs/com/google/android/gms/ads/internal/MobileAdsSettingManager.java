// Stand-in for the AdMob library's mobile-ads setting manager: one instance per
// process (instance, made under LOCK) holding the settings service. No network.
package com.google.android.gms.ads.internal;

public class MobileAdsSettingManager {

    public static final Object LOCK = new Object();
    public static MobileAdsSettingManager instance;

    // Settings service, set up once by the first start-up
    public AdsSettings settings;
    // Set by the start-up callback once the app id is in place
    public volatile boolean ready;
}
