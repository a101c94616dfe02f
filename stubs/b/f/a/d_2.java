// Stand-in for the RateThisApp library's cancel listener (shrunk name): a cancelled prompt counts
// as "later".
package b.f.a;

import android.content.Context;
import android.content.DialogInterface;

public class d_2 implements DialogInterface.OnCancelListener {

    private final Context context;

    public d_2(Context context) {
        this.context = context;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        f.askLater(context);
    }
}
