// Stand-in for the RateThisApp library's main class: the state the host reads into its statics
// from the "RateThisApp" preferences, the prompt's conditions (sConfig), the shown dialog
// (sDialogRef), and the preference writes its buttons make.
package com.kobakei.ratethisapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.app.AlertDialog;

import java.lang.ref.WeakReference;
import java.util.Date;

/**
 * The state fields are public statics here and sConfig starts null, whereas the library keeps them
 * private and starts sConfig with a default Config.
 */
public class RateThisApp {

    static final String PREF_NAME = "RateThisApp";
    static final String KEY_LAUNCH_TIMES = "rta_launch_times";
    static final String KEY_OPT_OUT = "rta_opt_out";
    static final String KEY_ASK_LATER_DATE = "rta_ask_later_date";

    // Install date
    public static Date mInstallDate;
    // Launch count
    public static int mLaunchTimes;
    // Opted out
    public static boolean mOptOut;
    // Ask-later date
    public static Date mAskLaterDate;
    // Conditions for showing the prompt, set by the host
    public static Config sConfig;
    // The prompt being shown
    public static WeakReference<AlertDialog> sDialogRef;

    /**
     * When the prompt is due: mCriteriaInstallDays days after install (and after "later"), or from
     * the mCriteriaLaunchTimes-th launch.
     */
    public static class Config {
        public final int mCriteriaInstallDays;
        public final int mCriteriaLaunchTimes;

        public Config(int criteriaInstallDays, int criteriaLaunchTimes) {
            mCriteriaInstallDays = criteriaInstallDays;
            mCriteriaLaunchTimes = criteriaLaunchTimes;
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
