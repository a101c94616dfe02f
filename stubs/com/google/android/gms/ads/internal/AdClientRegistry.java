// Stand-in for the AdMob library's shared client registry: one instance per
// process, made on first use. No network.
package com.google.android.gms.ads.internal;

public class AdClientRegistry {

    private static AdClientRegistry instance;

    private AdClientRegistry() {}

    public static synchronized AdClientRegistry getInstance() {
        if (instance == null) instance = new AdClientRegistry();
        return instance;
    }
}
