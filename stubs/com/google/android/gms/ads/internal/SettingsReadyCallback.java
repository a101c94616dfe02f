// Stand-in for the AdMob library's start-up callback: run once the app id is set,
// it marks the setting manager ready.
package com.google.android.gms.ads.internal;

import android.content.Context;

public class SettingsReadyCallback implements Runnable {

    private final MobileAdsSettingManager manager;

    // The context is taken as the library takes it; nothing here needs it
    public SettingsReadyCallback(MobileAdsSettingManager manager, Context context) {
        this.manager = manager;
    }

    @Override
    public void run() {
        manager.ready = true;
    }
}
