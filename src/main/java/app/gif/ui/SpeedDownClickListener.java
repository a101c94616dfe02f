/*
 * Lowers the speed seek bar by one step, stopping at progress 0, and writes the matching speed to
 * the renderer and the label.
 */
package app.gif.ui;

import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bradeto.giftoaster.EditActivity;

public class SpeedDownClickListener implements View.OnClickListener {

    public final EditActivity.MenuActions owner;
    public final SeekBar seekBar;
    public final TextView label;

    public SpeedDownClickListener(EditActivity.MenuActions owner, SeekBar seekBar, TextView label) {
        this.owner = owner;
        this.seekBar = seekBar;
        this.label = label;
    }

    @Override
    public void onClick(View view) {
        int progress = Math.max(seekBar.getProgress() - 1, 0);
        // Speed is (progress + 1) / 10, so progress 0 gives 0.1x and 9 gives 1.0x; the slowest
        // speed is 0.1x.
        double speed = (progress + 1) / 10.0;
        owner.activity.editorState.renderer.speed = speed;
        seekBar.setProgress(progress);
        // %.1f follows the default locale, so the decimal separator may be a comma.
        label.setText(String.format("%.1fx", speed));
    }
}
