// Stand-in for the AdMob library's settings-service creator: asks the client
// factory for a local service for the context.
package com.google.android.gms.ads.internal;

import android.content.Context;

public class SettingsCreator {

    private final AdClientFactory factory;
    private final Context context;

    public SettingsCreator(AdClientFactory factory, Context context) {
        this.factory = factory;
        this.context = context;
    }

    AdsSettings create() {
        return factory.newLocalSettings(context);
    }
}
