package app.gif.ui;

import app.banner.BannerUtil;

import android.content.DialogInterface;
import android.view.Gravity;
import android.widget.Toast;

import com.bradeto.giftoaster.EditActivity;
import com.bradeto.giftoaster.R;

public class SpeedCancelListener implements DialogInterface.OnCancelListener {

    public final EditActivity.MenuActions owner;
    public final int maxFreeSpeed;
    public final boolean isPhoto;
    public final int index;

    public SpeedCancelListener(EditActivity.MenuActions rActions, int rMaxFreeSpeed, boolean rPhoto, int rIndex) {
        owner = rActions;
        maxFreeSpeed = rMaxFreeSpeed;
        isPhoto = rPhoto;
        index = rIndex;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (!BannerUtil.isProVersionEnabled(owner.activity.getApplicationContext())) {
            // limit the playback speed in free mode
            int currentSpeed = (int)Math.round(owner.activity.editorState.renderer.speed * 10);

            // maxFreeSpeed acts as the cap in tenths. A faster current speed is cut to it, 12
            // giving 1.2, and a toast is shown.
            if (maxFreeSpeed < currentSpeed) {
                owner.activity.editorState.renderer.speed = (double)maxFreeSpeed / 10;

                Toast toast = Toast.makeText(owner.activity,
                        isPhoto ? R.string.toast_freemode_playback_speed_photo : R.string.toast_freemode_playback_speed_video,
                        Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        }

        // update menu item
        owner.activity.menuAdapter.notifyItemChanged(index);
    }
}
