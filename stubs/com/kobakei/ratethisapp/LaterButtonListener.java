// Stand-in for the RateThisApp library's "later" button listener.
package com.kobakei.ratethisapp;

import android.content.Context;
import android.content.DialogInterface;

public class LaterButtonListener implements DialogInterface.OnClickListener {

    private final Context context;

    public LaterButtonListener(Context context) {
        this.context = context;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        RateThisApp.askLater(context);
    }
}
