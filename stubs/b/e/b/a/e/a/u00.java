// Stand-in for the AdMob library's client factory (shrunk name): builds the settings service,
// remotely where required, else locally. There is no remote service here.
package b.e.b.a.e.a;

import android.content.Context;
import android.os.RemoteException;

public class u00 {

    // Builds the settings service through the creator; remoteOnly demands the remote service
    public static AdsSettings a(Context context, boolean remoteOnly, z00 creator) throws RemoteException {
        if (remoteOnly) throw new RemoteException("No remote ads service");
        return creator.a();
    }

    // A local settings service
    AdsSettings b(Context context) {
        return new AdsSettings();
    }
}
