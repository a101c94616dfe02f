// Stand-in for the AdMob library's client registry: hands out the shared client
// factory.
package com.google.android.gms.ads.internal;

public class AdClientFactoryRegistry {

    private static final AdClientFactory factory = new AdClientFactory();

    public static AdClientFactory getFactory() {
        return factory;
    }
}
