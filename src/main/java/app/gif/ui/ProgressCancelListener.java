package app.gif.ui;

import android.content.DialogInterface;

import com.bradeto.giftoaster.EditActivity;

/**
 * When the dialog is cancelled, rebinds the menu item at the position fixed at construction, then
 * refreshes the editor.
 */
public class ProgressCancelListener implements DialogInterface.OnCancelListener {

    public final EditActivity.MenuActions.RangeDialogController owner;
    public final int position;

    public ProgressCancelListener(EditActivity.MenuActions.RangeDialogController owner, int position) {
        this.owner = owner;
        this.position = position;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        owner.menu.activity.menuAdapter.notifyItemChanged(position);
        owner.menu.activity.refreshEditor();
    }
}
