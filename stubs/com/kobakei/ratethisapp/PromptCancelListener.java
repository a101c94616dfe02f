// Stand-in for the RateThisApp library's cancel listener: a cancelled prompt counts
// as "later".
package com.kobakei.ratethisapp;

import android.content.Context;
import android.content.DialogInterface;

public class PromptCancelListener implements DialogInterface.OnCancelListener {

    private final Context context;

    public PromptCancelListener(Context context) {
        this.context = context;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        RateThisApp.askLater(context);
    }
}
