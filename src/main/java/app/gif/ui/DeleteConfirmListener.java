package app.gif.ui;

import android.content.DialogInterface;

import com.bradeto.giftoaster.EditActivity;

public class DeleteConfirmListener implements DialogInterface.OnClickListener {

    public final EditActivity activity;

    public DeleteConfirmListener(EditActivity rActivity) {
        activity = rActivity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Every dialog button opens the export dialog; which is not checked.
        activity.new ExportDialog().show();
    }
}
