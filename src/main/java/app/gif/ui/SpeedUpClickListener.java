/*
 * Raises the speed seek bar by one step, stopping at the bar's max, and writes the matching speed
 * to the renderer and the label.
 */
package app.gif.ui;

import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bradeto.giftoaster.EditActivity;

public class SpeedUpClickListener implements View.OnClickListener {

    public final EditActivity.MenuActions owner;
    public final SeekBar seekBar;
    public final TextView label;

    public SpeedUpClickListener(EditActivity.MenuActions owner, SeekBar seekBar, TextView label) {
        this.owner = owner;
        this.seekBar = seekBar;
        this.label = label;
    }

    @Override
    public void onClick(View view) {
        int progress = Math.min(seekBar.getProgress() + 1, seekBar.getMax());
        // The fastest speed is (getMax() + 1) / 10; for example, a max of 19 gives 2.0x.
        double speed = (progress + 1) / 10.0;
        owner.activity.editorState.renderer.speed = speed;
        seekBar.setProgress(progress);
        label.setText(String.format("%.1fx", speed));
    }
}
