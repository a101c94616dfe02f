/*
 * Keeps the renderer speed and the label in step with the speed seek bar, mapping progress p to (p
 * + 1) / 10.
 */
package app.gif.ui;

import android.widget.SeekBar;
import android.widget.TextView;

import com.bradeto.giftoaster.EditActivity;

public class SpeedSeekListener implements SeekBar.OnSeekBarChangeListener {

    public final EditActivity.MenuActions owner;
    public final TextView label;

    public SpeedSeekListener(EditActivity.MenuActions owner, TextView label) {
        this.owner = owner;
        this.label = label;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // fromUser is ignored, so progress set from code updates the speed as well. For example,
        // progress 14 gives 1.5x.
        double speed = (progress + 1) / 10.0;
        owner.activity.editorState.renderer.speed = speed;
        label.setText(String.format("%.1fx", speed));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }
}
