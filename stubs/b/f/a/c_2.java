// Stand-in for the RateThisApp library's "no, thanks" button listener (shrunk name): opts out.
package b.f.a;

import android.content.Context;
import android.content.DialogInterface;

public class c_2 implements DialogInterface.OnClickListener {

    private final Context context;

    public c_2(Context context) {
        this.context = context;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        f.optOut(context);
    }
}
