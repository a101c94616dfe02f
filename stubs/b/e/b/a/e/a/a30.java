// Stand-in for the AdMob library's mobile-ads setting manager (shrunk name): one instance per
// process (c, made under the lock d) holding the settings service a. No network.
package b.e.b.a.e.a;

public class a30 {

    public static final Object d = new Object();
    public static a30 c;

    // Settings service, set up once by the first start-up
    public AdsSettings a;
    // Set by the start-up callback once the app id is in place
    public volatile boolean ready;
}
