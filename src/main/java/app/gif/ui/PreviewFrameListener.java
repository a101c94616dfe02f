/*
 * Maps a tap in the preview dialog to an ExportFramesTask, choosing its boolean flag and frame
 * count from the tapped label. Labels are matched by text against string resources, and a label
 * matching none starts nothing.
 */
package app.gif.ui;

import android.content.DialogInterface;

import com.bradeto.giftoaster.EditActivity;
import com.bradeto.giftoaster.R;

import java.util.List;

public class PreviewFrameListener implements DialogInterface.OnClickListener {

    public final EditActivity.MenuActions owner;
    public final List items;

    public PreviewFrameListener(EditActivity.MenuActions rActions, List rItems) {
        owner = rActions;
        items = rItems;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // which indexes items, so items must hold the labels in the order the dialog shows them.
        if (((String) items.get(which)).contentEquals(owner.activity.getString(R.string.preview_first_30_frames))) {
            // The preview_first_ entries build the task with true and the preview_overall_ ones
            // with false; each passes its count of 30, 50 or 100 as the only execute argument.
            owner.new ExportFramesTask(true).execute(new Integer[]{30});
        } else if (((String) items.get(which)).contentEquals(owner.activity.getString(R.string.preview_first_50_frames))) {
            owner.new ExportFramesTask(true).execute(new Integer[]{50});
        } else if (((String) items.get(which)).contentEquals(owner.activity.getString(R.string.preview_first_100_frames))) {
            owner.new ExportFramesTask(true).execute(new Integer[]{100});
        } else if (((String) items.get(which)).contentEquals(owner.activity.getString(R.string.preview_overall_30_frames))) {
            owner.new ExportFramesTask(false).execute(new Integer[]{30});
        } else if (((String) items.get(which)).contentEquals(owner.activity.getString(R.string.preview_overall_50_frames))) {
            owner.new ExportFramesTask(false).execute(new Integer[]{50});
        } else if (((String) items.get(which)).contentEquals(owner.activity.getString(R.string.preview_overall_100_frames))) {
            owner.new ExportFramesTask(false).execute(new Integer[]{100});
        }
    }
}
