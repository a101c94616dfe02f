// Stand-in for the RateThisApp library's "rate now" button listener: opens the app's
// store page and opts out of further prompts.
package com.kobakei.ratethisapp;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

public class RateButtonListener implements DialogInterface.OnClickListener {

    private final Context context;

    public RateButtonListener(Context context) {
        this.context = context;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())));
        RateThisApp.optOut(context);
    }
}
