/*
 * Passes every seek-bar value change to the controller's range label as doubles, without applying
 * the range.
 */
package app.gif.ui;

import com.bradeto.giftoaster.EditActivity;
import com.crystal.crystalrangeseekbar.interfaces.OnRangeSeekbarChangeListener;

public class RangeChangeListener implements OnRangeSeekbarChangeListener {

    public final EditActivity.MenuActions.RangeDialogController owner;

    public RangeChangeListener(EditActivity.MenuActions.RangeDialogController owner) {
        this.owner = owner;
    }

    public void valueChanged(Number minValue, Number maxValue) {
        owner.updateRangeLabel(minValue.doubleValue(), maxValue.doubleValue());
    }
}
