// Stand-in for the AdMob library's settings service that start-up talks to (L0 initialize, x4 set
// the app id). Local only: no remote service, no network.
package b.e.b.a.e.a;

import android.os.RemoteException;

import b.e.b.a.c.b_2;

public class AdsSettings {

    private boolean initialized;
    private String appId;

    // Initializes the service; later calls do nothing
    public synchronized void L0() throws RemoteException {
        if (initialized) return;
        initialized = true;
    }

    // Stores the app id, then runs the wrapped callback
    public void x4(String appId, b_2<? extends Runnable> callback) throws RemoteException {
        if (!initialized) throw new RemoteException("Settings service not initialized");
        synchronized (this) {
            this.appId = appId;
        }
        if (callback != null && callback.a != null) callback.a.run();
    }
}
