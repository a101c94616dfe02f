/*
 * Handles a tap in the banner options dialog by matching the tapped label against string resources
 * and acting on the text or image banner. Insert and remove entries write the tb_isEnabled or
 * ib_isEnabled preference, then restart the preview task and refresh the menu row at index. Edit
 * entries start an ImageHandoffTask and return without that refresh.
 */
package app.gif.ui;

import app.banner.BannerUtil;

import android.content.DialogInterface;

import com.bradeto.giftoaster.EditActivity;
import com.bradeto.giftoaster.ImageBannerActivity;
import com.bradeto.giftoaster.R;
import com.bradeto.giftoaster.TextBannerActivity;

import java.util.List;

public class BannerMenuListener implements DialogInterface.OnClickListener {

    public final EditActivity.MenuActions owner;
    public final List items;
    public final int index;

    public BannerMenuListener(EditActivity.MenuActions rActions, List rItems, int rIndex) {
        owner = rActions;
        items = rItems;
        index = rIndex;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // which indexes items, and the label text rather than its position picks the branch, so
        // the list may hold any subset of entries in any order.
        if (((String) items.get(which)).contentEquals(owner.activity.getString(R.string.insert_text_banner))) {
            BannerUtil.putBooleanPref(owner.activity, "tb_isEnabled", true);
        } else if (((String) items.get(which)).contentEquals(owner.activity.getString(R.string.remove_text_banner))) {
            BannerUtil.putBooleanPref(owner.activity, "tb_isEnabled", false);
        } else if (((String) items.get(which)).contentEquals(owner.activity.getString(R.string.edit_text_banner))) {
            // Both edit branches return early, so neither the preview task nor the menu row is
            // touched by them here.
            owner.new ImageHandoffTask(3, TextBannerActivity.class).execute(new Integer[0]);
            return;
        } else if (((String) items.get(which)).contentEquals(owner.activity.getString(R.string.insert_image_banner))) {
            BannerUtil.putBooleanPref(owner.activity, "ib_isEnabled", true);
        } else if (((String) items.get(which)).contentEquals(owner.activity.getString(R.string.remove_image_banner))) {
            BannerUtil.putBooleanPref(owner.activity, "ib_isEnabled", false);
        } else if (((String) items.get(which)).contentEquals(owner.activity.getString(R.string.edit_image_banner))) {
            owner.new ImageHandoffTask(4, ImageBannerActivity.class).execute(new Integer[0]);
            return;
        } else {
            // A label matching no entry does nothing.
            return;
        }
        EditActivity.startPreviewBitmapTask(owner.activity);
        owner.activity.menuAdapter.notifyItemChanged(index);
    }
}
