// Stand-in for the AdMob library's start-up callback (shrunk name): run once the app id is set,
// it marks the setting manager ready.
package b.e.b.a.e.a;

import android.content.Context;

public class b30 implements Runnable {

    private final a30 manager;

    // The context is taken as the library takes it; nothing here needs it
    public b30(a30 manager, Context context) {
        this.manager = manager;
    }

    @Override
    public void run() {
        manager.ready = true;
    }
}
