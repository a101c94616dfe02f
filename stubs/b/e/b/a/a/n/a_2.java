// Stand-in for the AdMob library's logging helper (shrunk name): m1 logs an error.
package b.e.b.a.a.n;

import android.util.Log;

public class a_2 {

    public static void m1(String message, Throwable error) {
        Log.e("Ads", message, error);
    }
}
