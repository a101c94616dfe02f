/*
 * Wraps a loading dialog that the user cannot dismiss. createDialog must run before showDialog or
 * hideDialog, since both use the dialog field it sets. While the dialog is shown its window keeps
 * the screen on, and hideDialog clears that flag before dismissing.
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

import com.bradeto.giftoaster.R;

public class LoadingDialog {

    public AlertDialog dialog;

    public void createDialog(Activity activity) {
        View loadingView = (activity.getLayoutInflater())
                .inflate(R.layout.dialog_loading, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(loadingView);

        DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                // Returning true consumes the back key; together with
                // setCanceledOnTouchOutside(false), this stops the user from closing the dialog.
                // Other keys pass through.
                return keyCode == KeyEvent.KEYCODE_BACK;
            }
        };
        builder.setOnKeyListener(keyListener);

        dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        // A transparent window background leaves only the inflated layout visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    public void hideDialog() {
        if (dialog.getWindow() != null) {
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        dialog.dismiss();
    }

    public void showDialog() {
        dialog.show();
        if (dialog.getWindow() != null) {
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

}
