package app.gif.ui;

import com.bradeto.giftoaster.EditActivity;

public class RangeChangeListener implements b.c.a.a.a_2 {

    public final EditActivity.MenuActions.RangeDialogController owner;

    public RangeChangeListener(EditActivity.MenuActions.RangeDialogController owner) {
        this.owner = owner;
    }

    /**
     * Forwards both thumb values as doubles so the range label follows the thumbs.
     */
    public void a(Number minValue, Number maxValue) {
        owner.updateRangeLabel(minValue.doubleValue(), maxValue.doubleValue());
    }
}
