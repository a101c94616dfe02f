// Stand-in for the Google Play services object wrapper: carries one object across
// a service call.
package com.google.android.gms.dynamic;

public class ObjectWrapper<T> {

    public final T wrapped;

    /**
     * A public constructor here; the library's is private, with wrapping done by
     * ObjectWrapper.wrap.
     */
    public ObjectWrapper(T object) {
        wrapped = object;
    }
}
