/*
 * Steps the upper end of the range seek bar up by 0.1, capped at the controller's duration, then
 * applies the range. For example, with a duration of 5.0, an upper end of 4.95 becomes 5.0 rather
 * than 5.05.
 */
package app.gif.ui;

import android.view.View;

import com.bradeto.giftoaster.EditActivity;
import com.crystal.crystalrangeseekbar.widgets.CrystalRangeSeekbar;

public class MaxRaiseClickListener implements View.OnClickListener {

    public final EditActivity.MenuActions.RangeDialogController owner;

    public MaxRaiseClickListener(EditActivity.MenuActions.RangeDialogController owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        Double newMaxValue =
                Math.min(owner.rangeSeekBar
                                .getSelectedMaxValue()
                                .doubleValue() + 0.1,
                        owner.duration.doubleValue());

        // keep the lower thumb, move the upper one, then redraw
        CrystalRangeSeekbar seekBar = owner.rangeSeekBar;
        seekBar.minStartValue = seekBar.absoluteMinStartValue = seekBar.getSelectedMinValue().floatValue();
        // The new value is computed as a double and stored as a float, so repeated steps can drift
        // slightly from exact tenths.
        seekBar.maxStartValue = seekBar.absoluteMaxStartValue = newMaxValue.floatValue();
        owner.rangeSeekBar.apply();

        EditActivity.MenuActions
                .RangeDialogController
                .applySelectedRange(owner);
    }
}
