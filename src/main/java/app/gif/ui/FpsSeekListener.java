/*
 * Writes the seek bar position straight into settings.fps and echoes it in the label on every
 * change, whether from the user or from code.
 */
package app.gif.ui;

import android.widget.SeekBar;
import android.widget.TextView;

import app.frame.impl.RangedFrames;

import com.bradeto.giftoaster.EditActivity;

public class FpsSeekListener implements SeekBar.OnSeekBarChangeListener {

    public final RangedFrames settings;
    public final TextView label;

    public FpsSeekListener(EditActivity.MenuActions rActions, RangedFrames rSettings, TextView rTextView) {
        settings = rSettings;
        label = rTextView;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Progress starts at 0, so adding 1 keeps fps at least 1: progress 29 stores 30 and shows
        // "30 fps".
        int fps = progress + 1;
        settings.fps = fps;
        label.setText(String.format("%d fps", fps));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) { }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) { }
}
