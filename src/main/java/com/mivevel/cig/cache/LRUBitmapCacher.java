package com.mivevel.cig.cache;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Bitmap cache bounded by the bytes its bitmaps hold; the least recently used are evicted first.
 */
public class LRUBitmapCacher<K> extends LruCache<K, Bitmap> {

    public LRUBitmapCacher(int maxBytes) {
        super(maxBytes);
    }

    @Override
    protected int sizeOf(K key, Bitmap bitmap) {
        return bitmap.getByteCount();
    }

    public void clearCache() {
        evictAll();
    }
}
