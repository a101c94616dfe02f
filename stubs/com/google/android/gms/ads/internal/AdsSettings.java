// Stand-in for the AdMob library's settings service that start-up talks to (initialize, then set
// the app id). Local only: no remote service, no network.
package com.google.android.gms.ads.internal;

import android.os.RemoteException;

import com.google.android.gms.dynamic.ObjectWrapper;

public class AdsSettings {

    private boolean initialized;
    private String appId;

    // Initializes the service; later calls do nothing
    public synchronized void initialize() throws RemoteException {
        if (initialized) return;
        initialized = true;
    }

    // Stores the app id, then runs the wrapped callback
    public void setAppId(String appId, ObjectWrapper<? extends Runnable> callback) throws RemoteException {
        if (!initialized) throw new RemoteException("Settings service not initialized");
        synchronized (this) {
            this.appId = appId;
        }
        if (callback != null && callback.wrapped != null) callback.wrapped.run();
    }
}
