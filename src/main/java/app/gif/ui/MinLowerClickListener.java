/*
 * Steps the lower end of the range seek bar down by 0.1, with a floor of 0, then applies the
 * range. For example, 2.0 becomes 1.9 and 0.05 becomes 0.0.
 */
package app.gif.ui;

import android.view.View;

import com.bradeto.giftoaster.EditActivity;
import com.crystal.crystalrangeseekbar.widgets.CrystalRangeSeekbar;

public class MinLowerClickListener implements View.OnClickListener {

    public final EditActivity.MenuActions.RangeDialogController owner;

    public MinLowerClickListener(EditActivity.MenuActions.RangeDialogController owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        Double newMinValue = Math.max(
                owner.rangeSeekBar
                        .getSelectedMinValue()
                        .doubleValue() - 0.1,
                0);

        // move the lower thumb, keep the upper one, then redraw
        CrystalRangeSeekbar seekBar = owner.rangeSeekBar;
        // The lower thumb's start and absolute fields both take the new value; the upper thumb's
        // value is written back unchanged.
        seekBar.minStartValue = seekBar.absoluteMinStartValue = newMinValue.floatValue();
        seekBar.maxStartValue = seekBar.absoluteMaxStartValue = seekBar.getSelectedMaxValue().floatValue();
        owner.rangeSeekBar.apply();

        EditActivity.MenuActions
                .RangeDialogController
                .applySelectedRange(owner);
    }
}
