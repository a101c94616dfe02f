package app.gif.ui;

import com.bradeto.giftoaster.EditActivity;

/**
 * Keeps a reference to the owning range dialog controller.
 */
public class RangeFinishListener implements b.c.a.a.b_2 {

    public final EditActivity.MenuActions.RangeDialogController owner;

    public RangeFinishListener(EditActivity.MenuActions.RangeDialogController owner) {
        this.owner = owner;
    }
}
