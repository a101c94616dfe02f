/*
 * Builds a progress dialog from the dialog_progress layout that neither the back key nor an
 * outside touch can dismiss, and keeps the screen on while it is shown. createDialog must run
 * before showDialog or hideDialog, because both use the dialog it stores.
 */
package app.gif.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bradeto.giftoaster.R;

public class ProgressDialogHelper {

    public AlertDialog dialog;
    /**
     * These point into the dialog's inflated layout so callers can update progress and text.
     */
    public ProgressBar progressBar;
    public TextView messageView;

    public void createDialog(Activity activity) {
        View view = activity.getLayoutInflater().inflate(R.layout.dialog_progress, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(view);
        // swallow the back key so the dialog can't be dismissed with it
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Returning true consumes both the down and the up event of the back key; every
                // other key is passed on to the dialog.
                return keyCode == KeyEvent.KEYCODE_BACK;
            }
        });
        dialog = builder.create();
        progressBar = view.findViewById(R.id.progressBar);
        messageView = view.findViewById(R.id.textView);
        dialog.setCanceledOnTouchOutside(false);
        // A transparent window background leaves only the inflated layout's own background
        // visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    public void hideDialog() {
        if (dialog.getWindow() != null)
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        dialog.dismiss();
    }

    public void showDialog() {
        dialog.show();
        if (dialog.getWindow() != null)
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
