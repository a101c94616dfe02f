/*
 * On dialog cancel, refreshes the menu row at index and then asks the activity to update its frame
 * count, storing no settings itself.
 */
package app.gif.ui;

import android.content.DialogInterface;

import com.bradeto.giftoaster.EditActivity;

public class OptionCancelListener implements DialogInterface.OnCancelListener {

    public final EditActivity.MenuActions owner;
    public final int index;

    public OptionCancelListener(EditActivity.MenuActions rActions, int rIndex) {
        owner = rActions;
        index = rIndex;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // update menu item
        owner.activity.menuAdapter.notifyItemChanged(index);
        owner.activity.updateFrameCount();
    }
}
