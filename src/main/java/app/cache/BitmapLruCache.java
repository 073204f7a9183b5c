/*
 * Keeps decoded bitmaps in an LRU cache whose size is measured in bytes. Each entry pushed out by
 * eviction is moved into a soft-reference map, where the garbage collector may still reclaim it.
 */
package app.cache;

import com.koushikdutta.async.util.LruCache;

class BitmapLruCache extends LruCache<String, BitmapWrapper> {
    private SoftReferenceMap<String, BitmapWrapper> softCache = new SoftReferenceMap<>();

    @Override
    protected void entryRemoved(boolean evicted, String key, BitmapWrapper oldValue, BitmapWrapper newValue) {
        super.entryRemoved(evicted, key, oldValue, newValue);
        // Only evictions are copied to the soft map; entries removed for any other reason are not
        // kept.
        if (evicted) {
            this.softCache.put(key, oldValue);
        }
    }

    public BitmapLruCache(int capacity) {
        super(capacity);
    }

    @Override
    protected long sizeOf(String key, BitmapWrapper value) {
        // The weight is the bitmap's byte size, so the constructor's capacity is a byte budget; a
        // wrapper with no bitmap weighs 0.
        return (long) value.byteSize();
    }
}
