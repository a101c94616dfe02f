package app.gif.ui;

import com.bradeto.giftoaster.EditActivity;

/**
 * Applies the selected range when a thumb is released, as the +/- buttons do.
 */
public class RangeFinishListener implements b.c.a.a.b_2 {

    public final EditActivity.MenuActions.RangeDialogController owner;

    public RangeFinishListener(EditActivity.MenuActions.RangeDialogController owner) {
        this.owner = owner;
    }

    public void a(Number minValue, Number maxValue) {
        EditActivity.MenuActions.RangeDialogController.applySelectedRange(owner);
    }
}
