package com.mivevel.framework.model;

import android.content.Context;

import java.io.Serializable;

/**
 * ModelCache can be used by ModelLoader to implement caching logic.
 */
public interface ModelCache {
    
    /**
     * Return object from cache.
     */
    public abstract Serializable get(Context ctx, Serializable params);

    /**
     * Insert object to cache
     */
    public abstract boolean put(Context ctx, Serializable params, Serializable objects);

    /**
     * Remove all cached objects
     */
    public abstract boolean clear(Context ctx);

    /**
     * Remove specific models from cache
     */
    public abstract void remove(Context ctx, Serializable params);

}
