// Stand-in for the RateThisApp library's "later" button listener (shrunk name).
package b.f.a;

import android.content.Context;
import android.content.DialogInterface;

public class b_2 implements DialogInterface.OnClickListener {

    private final Context context;

    public b_2(Context context) {
        this.context = context;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        f.askLater(context);
    }
}
