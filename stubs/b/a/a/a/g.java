// Stand-in for the Play billing library's result (shrunk name): a is the response code
// (BillingClient.OK and the other codes there).
package b.a.a.a;

public class g {

    public final int a;

    public g(int responseCode) {
        a = responseCode;
    }
}
