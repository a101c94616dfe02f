// Stand-in for the AdMob library's settings-service creator (shrunk name): asks the client
// factory for a local service for the context.
package b.e.b.a.e.a;

import android.content.Context;

public class z00 {

    private final u00 factory;
    private final Context context;

    public z00(u00 factory, Context context) {
        this.factory = factory;
        this.context = context;
    }

    AdsSettings a() {
        return factory.b(context);
    }
}
