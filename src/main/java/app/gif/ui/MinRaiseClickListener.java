/*
 * Steps the lower end of the range seek bar up by 0.1, never past the upper end, then applies the
 * range. For example, 1.0 to 3.0 becomes 1.1 to 3.0, and 2.0 to 2.05 becomes 2.05 to 2.05.
 */
package app.gif.ui;

import android.view.View;

import com.bradeto.giftoaster.EditActivity;
import com.crystal.crystalrangeseekbar.widgets.CrystalRangeSeekbar;

public class MinRaiseClickListener implements View.OnClickListener {

    public final EditActivity.MenuActions.RangeDialogController owner;

    public MinRaiseClickListener(EditActivity.MenuActions.RangeDialogController owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        Double newMinValue =
                Math.min(owner.rangeSeekBar
                                .getSelectedMinValue()
                                .doubleValue() + 0.1,
                        owner.rangeSeekBar
                                .getSelectedMaxValue()
                                .doubleValue());

        // move the lower thumb, keep the upper one, then redraw
        CrystalRangeSeekbar seekBar = owner.rangeSeekBar;
        // The value is stored as a float in both the start and absolute fields before apply()
        // redraws the bar.
        seekBar.minStartValue = seekBar.absoluteMinStartValue = newMinValue.floatValue();
        seekBar.maxStartValue = seekBar.absoluteMaxStartValue = seekBar.getSelectedMaxValue().floatValue();
        owner.rangeSeekBar.apply();

        EditActivity.MenuActions
                .RangeDialogController
                .applySelectedRange(owner);
    }
}
