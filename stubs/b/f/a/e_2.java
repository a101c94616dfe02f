// Stand-in for the RateThisApp library's dismiss listener (shrunk name): drops the reference to
// the closed prompt so a later launch may show a new one.
package b.f.a;

import android.content.DialogInterface;

public class e_2 implements DialogInterface.OnDismissListener {

    @Override
    public void onDismiss(DialogInterface dialog) {
        f.f = null;
    }
}
