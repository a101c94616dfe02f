// Stand-in for the RateThisApp library's "no, thanks" button listener: opts out.
package com.kobakei.ratethisapp;

import android.content.Context;
import android.content.DialogInterface;

public class NoButtonListener implements DialogInterface.OnClickListener {

    private final Context context;

    public NoButtonListener(Context context) {
        this.context = context;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        RateThisApp.optOut(context);
    }
}
