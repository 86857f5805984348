package ru.dalvilix.safephotolite.util.lazylist;

import android.graphics.Bitmap;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Bitmaps by key, least recently used dropped first once they pass an eighth of the heap.
 */
public class MemoryCache {
    private final Map<String, Bitmap> cache = new LinkedHashMap<>(16, 0.75f, true);
    private final long limit = Runtime.getRuntime().maxMemory() / 8;
    private long size = 0;

    public synchronized Bitmap get(String key) {
        return cache.get(key);
    }

    /**
     * A null bitmap only forgets the key.
     */
    public synchronized void put(String key, Bitmap bitmap) {
        Bitmap old = cache.remove(key);
        if (old != null) {
            size -= old.getByteCount();
        }
        if (bitmap == null) {
            return;
        }
        cache.put(key, bitmap);
        size += bitmap.getByteCount();
        Iterator<Map.Entry<String, Bitmap>> it = cache.entrySet().iterator();
        while (size > limit && it.hasNext()) {
            size -= it.next().getValue().getByteCount();
            it.remove();
        }
    }

    public synchronized void clear() {
        cache.clear();
        size = 0;
    }
}
