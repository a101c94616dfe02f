/*
 * When the frame rate dialog is cancelled, caps settings.fps for users without the pro flag. Then,
 * for every user, it refreshes the menu row at index and the frame count, in that order.
 */
package app.gif.ui;

import app.banner.BannerUtil;

import android.content.DialogInterface;
import android.view.Gravity;
import android.widget.Toast;

import app.frame.impl.RangedFrames;

import com.bradeto.giftoaster.EditActivity;
import com.bradeto.giftoaster.R;

public class FpsCancelListener implements DialogInterface.OnCancelListener {

    public final EditActivity.MenuActions owner;
    public final RangedFrames settings;
    public final int index;

    public FpsCancelListener(EditActivity.MenuActions rActions, RangedFrames rSettings, int rIndex) {
        owner = rActions;
        settings = rSettings;
        index = rIndex;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // limit the frame rate in free mode
        if (!BannerUtil.isProVersionEnabled(owner.activity.getApplicationContext())) {
            // Only values above 10 are changed: 24 becomes 10 and a centred toast is shown, while
            // 10 or less is kept silently.
            if (10 < settings.fps) {
                settings.fps = 10;

                Toast toast = Toast.makeText(owner.activity, R.string.toast_freemode_fps, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        }

        // update menu item
        owner.activity.menuAdapter.notifyItemChanged(index);
        owner.activity.updateFrameCount();
    }
}
