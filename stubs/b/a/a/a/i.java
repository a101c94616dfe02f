// Stand-in for the Play billing library's product details listener (shrunk name).
package b.a.a.a;

import com.android.billingclient.api.SkuDetails;

import java.util.List;

public interface i {

    // Called with the query's result and the details found (empty on failure)
    void a(g result, List<SkuDetails> skuDetailsList);
}
