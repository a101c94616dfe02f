// Stand-in for the RateThisApp library's main class (shrunk name): the state the host reads into
// its statics from the "RateThisApp" preferences, the prompt's conditions (e, Config a_2), the
// shown dialog (f), and the preference writes its buttons make.
package b.f.a;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.app.AlertDialog;

import java.lang.ref.WeakReference;
import java.util.Date;

public class f {

    static final String PREF_NAME = "RateThisApp";
    static final String KEY_LAUNCH_TIMES = "rta_launch_times";
    static final String KEY_OPT_OUT = "rta_opt_out";
    static final String KEY_ASK_LATER_DATE = "rta_ask_later_date";

    // Install date
    public static Date a;
    // Launch count
    public static int b;
    // Opted out
    public static boolean c;
    // Ask-later date
    public static Date d;
    // Conditions for showing the prompt, set by the host
    public static a_2 e;
    // The prompt being shown
    public static WeakReference<AlertDialog> f;

    /**
     * When the prompt is due: a days after install (and after "later"), or from the b-th launch.
     */
    public static class a_2 {
        public final int a;
        public final int b;

        public a_2(int criteriaInstallDays, int criteriaLaunchTimes) {
            a = criteriaInstallDays;
            b = criteriaLaunchTimes;
        }
    }

    // Never ask again
    static void optOut(Context context) {
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().putBoolean(KEY_OPT_OUT, true).apply();
    }

    // Ask again later: the wait starts now and the launches are counted afresh
    static void askLater(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit();
        editor.putLong(KEY_ASK_LATER_DATE, System.currentTimeMillis());
        editor.putInt(KEY_LAUNCH_TIMES, 0);
        editor.apply();
    }
}
