// Stand-in for the ad request of the AdMob library: the request a banner or
// interstitial loads. Plain data; no network.
package com.google.android.gms.ads;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class AdRequest {

    public final Params params;

    public AdRequest(Builder builder, String contentUrl) {
        params = new Params(builder.testDeviceIds, contentUrl);
    }

    /** Collects what a request is built from; only the defaults are used. */
    public static class Builder {
        /**
         * Nothing fills this set, whereas the library's Builder has addTestDevice and build().
         */
        final Set<String> testDeviceIds = new HashSet<>();
    }

    /** The settled values of a request. */
    public static class Params {
        // Hashed ids of devices that are served test ads
        public final Set<String> testDeviceIds;
        public final String contentUrl;

        Params(Set<String> testDeviceIds, String contentUrl) {
            this.testDeviceIds = Collections.unmodifiableSet(new HashSet<>(testDeviceIds));
            this.contentUrl = contentUrl;
        }
    }
}
