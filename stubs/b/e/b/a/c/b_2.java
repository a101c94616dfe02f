// Stand-in for the Google Play services object wrapper (shrunk name): carries one object across
// a service call.
package b.e.b.a.c;

public class b_2<T> {

    public final T a;

    public b_2(T object) {
        a = object;
    }
}
