package app.gif.ui;

import com.bradeto.giftoaster.EditActivity;
import com.crystal.crystalrangeseekbar.interfaces.OnRangeSeekbarFinalValueListener;

/**
 * Applies the selected range when a thumb is released, as the +/- buttons do.
 */
public class RangeFinishListener implements OnRangeSeekbarFinalValueListener {

    public final EditActivity.MenuActions.RangeDialogController owner;

    public RangeFinishListener(EditActivity.MenuActions.RangeDialogController owner) {
        this.owner = owner;
    }

    public void finalValue(Number minValue, Number maxValue) {
        EditActivity.MenuActions.RangeDialogController.applySelectedRange(owner);
    }
}
