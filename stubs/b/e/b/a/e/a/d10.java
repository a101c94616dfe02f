// Stand-in for the AdMob library's client registry (shrunk name): hands out the shared client
// factory.
package b.e.b.a.e.a;

public class d10 {

    private static final u00 factory = new u00();

    public static u00 c() {
        return factory;
    }
}
