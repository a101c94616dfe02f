/*
 * Steps the upper end of the controller's range seek bar down by 0.1, never below the lower end,
 * then has the controller apply the range. For example, 1.0 to 3.0 becomes 1.0 to 2.9, and 1.0 to
 * 1.05 becomes 1.0 to 1.0.
 */
package app.gif.ui;

import android.view.View;

import com.bradeto.giftoaster.EditActivity;
import com.crystal.crystalrangeseekbar.widgets.CrystalRangeSeekbar;

public class MaxLowerClickListener implements View.OnClickListener {

    public final EditActivity.MenuActions.RangeDialogController owner;

    public MaxLowerClickListener(EditActivity.MenuActions.RangeDialogController owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        Double newMaxValue =
                Math.max(
                        owner.rangeSeekBar
                                .getSelectedMaxValue()
                                .doubleValue() - 0.1,
                        owner.rangeSeekBar
                                .getSelectedMinValue()
                                .doubleValue());

        // keep the lower thumb, move the upper one, then redraw
        CrystalRangeSeekbar seekBar = owner.rangeSeekBar;
        // Each thumb's value goes into both its start field and its absolute field before apply()
        // redraws; the lower value is written back unchanged.
        seekBar.minStartValue = seekBar.absoluteMinStartValue = seekBar.getSelectedMinValue().floatValue();
        seekBar.maxStartValue = seekBar.absoluteMaxStartValue = newMaxValue.floatValue();
        owner.rangeSeekBar.apply();

        // Runs after the seek bar has been updated.
        EditActivity.MenuActions
                .RangeDialogController
                .applySelectedRange(owner);
    }
}
