/*
 * Stores the seek bar position as the repeated-frame count in the activity's editor state and
 * shows it in the label on every change.
 */
package app.gif.ui;

import android.widget.SeekBar;
import android.widget.TextView;

import com.bradeto.giftoaster.EditActivity;

public class StepSeekListener implements SeekBar.OnSeekBarChangeListener {

    public final EditActivity.MenuActions owner;
    public final TextView label;

    public StepSeekListener(EditActivity.MenuActions rActions, TextView rLabel) {
        owner = rActions;
        label = rLabel;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Progress is zero-based, so the stored count is never below 1: progress 0 gives 1,
        // progress 4 gives 5.
        int step = progress + 1;
        owner.activity.editorState.repeatedFrames.count = step;
        label.setText(String.format("%d", step));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) { }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) { }
}
