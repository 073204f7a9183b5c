/*
 * Makes ReferenceMap hold its values through SoftReference, so the garbage collector may clear
 * them when memory runs low.
 */
package app.cache;

import java.lang.ref.SoftReference;

public class SoftReferenceMap<K, V> extends ReferenceMap<K, V, SoftReference<V>> {
    @Override
    protected SoftReference<V> createReference(V value) {
        return new SoftReference<>(value);
    }
}
