/*
 * Configures Glide with a 50 MB LRU memory cache and ARGB_8888 decoding, and registers no extra
 * components.
 */
package com.mivevel.framework.widgets;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.cache.LruResourceCache;
import com.bumptech.glide.module.GlideModule;

public class BaseGlideModule implements GlideModule {
    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        final int MEGABYTE = 1024 * 1024;

        // 50 * 1048576 = 52,428,800 bytes.
        builder.setMemoryCache(new LruResourceCache(50 * MEGABYTE));
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public void registerComponents(Context context, Glide glide) {

    }
}
