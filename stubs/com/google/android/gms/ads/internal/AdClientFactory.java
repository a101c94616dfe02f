// Stand-in for the AdMob library's client factory: builds the settings service,
// remotely where required, else locally. There is no remote service here.
package com.google.android.gms.ads.internal;

import android.content.Context;
import android.os.RemoteException;

public class AdClientFactory {

    // Builds the settings service through the creator; remoteOnly demands the remote service
    public static AdsSettings createSettings(Context context, boolean remoteOnly, SettingsCreator creator) throws RemoteException {
        if (remoteOnly) throw new RemoteException("No remote ads service");
        return creator.create();
    }

    // A local settings service
    AdsSettings newLocalSettings(Context context) {
        return new AdsSettings();
    }
}
