// Stand-in for the RateThisApp library's dismiss listener: drops the reference to
// the closed prompt so a later launch may show a new one.
package com.kobakei.ratethisapp;

import android.content.DialogInterface;

public class PromptDismissListener implements DialogInterface.OnDismissListener {

    @Override
    public void onDismiss(DialogInterface dialog) {
        RateThisApp.sDialogRef = null;
    }
}
