/*
 * Generic map that stores each value wrapped in a reference object made by the subclass. On put it
 * hands back the previous value, but only if that referent is still reachable.
 */
package app.cache;

import java.lang.ref.Reference;
import java.util.Hashtable;

public abstract class ReferenceMap<K, V, R extends Reference<V>> {
    Hashtable<K, R> map = new Hashtable<>();

    protected abstract R createReference(V value);

    public V put(K key, V value) {
        // Hashtable throws NullPointerException on a null key; a null value is still stored,
        // because it is wrapped in a non-null reference.
        Reference previous = this.map.put(key, createReference(value));
        if (previous == null) {
            return null;
        }
        // Also returns null when the earlier referent has already been cleared.
        return (V) previous.get();
    }
}
