/*
 * Lazily creates one shared string-keyed LRU bitmap cache, sized 1024 × 1024 × 16 = 16,777,216
 * bytes.
 */
package com.mivevel.cig.cache;

public class BitmapCacher extends LRUBitmapCacher<String> {
    private static BitmapCacher instance = null;

    public static BitmapCacher getInstance() {
        if (instance == null)
            instance = new BitmapCacher();
        return instance;
    }

    private BitmapCacher() {
        super(1024 * 1024 * 16); //16 MiB
    }

}
