// Stand-in for the RateThisApp library's "rate now" button listener (shrunk name): opens the app's
// store page and opts out of further prompts.
package b.f.a;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

public class a_2 implements DialogInterface.OnClickListener {

    private final Context context;

    public a_2(Context context) {
        this.context = context;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())));
        f.optOut(context);
    }
}
