/*
 * Runs a subclass's getAsync on a new background thread, optionally answering from caches first,
 * and posts the result or error to listeners on the thread whose Handler it created. Listener
 * lists live in a static map keyed by getIdentifier, which is the class name plus the params text,
 * so every loader with the same class and params notifies the same listeners. A per-identifier
 * lock makes loads of one key run one after another, and a per-class lock guards cache access.
 * init must run before any cache access, and the load and clear entry points call it themselves.
 */
package com.mivevel.framework.model;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.mivevel.framework.BaseApplication;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public abstract class ModelLoader<TYPE extends Serializable, PARAMS extends Serializable> {

    private Handler mHandler;
    private PARAMS mParams;
    private boolean mIsDelayed = false;
    private boolean mIsDelayedAfterLoad = false;
    private boolean mClearCachesOnLoad = false;

    protected static HashMap<String, ArrayList<OnModelLoadListener>> sOnModelLoadListeners = new HashMap<String, ArrayList<OnModelLoadListener>>();

    protected ArrayList<OnModelLoadListener> mOnModelLoadListeners;

    public ModelLoader(PARAMS params) {
        super();
        // mParams must be set before getIdentifier is called below, because the identifier
        // includes its toString.
        this.mParams = params;

        if (params == null) {
            Log.e("ModelLoader", "Params were zero!!!");
        }

        if (mOnModelLoadListeners == null) {
            // Reuses the list that another loader with the same identifier already registered, so
            // that loader's pending listeners are also notified by this instance.
            mOnModelLoadListeners = sOnModelLoadListeners.get(getIdentifier());
            if (mOnModelLoadListeners == null) {
                mOnModelLoadListeners = new ArrayList<OnModelLoadListener>();
                sOnModelLoadListeners.put(getIdentifier(), mOnModelLoadListeners);
            }
        }
    }

    ArrayList<ModelCache> mCaches;
    private Lock mCacheLock;
    private Lock mLoadingLock;

    /**
     * Subclasses may return more caches: getFromCache reads only the first, and putToCache stops
     * at the first that accepts. The default cache is shared by all loaders of this class,
     * whatever their params.
     */
    protected ArrayList<ModelCache> getCaches() {
        ArrayList<ModelCache> caches = new ArrayList<ModelCache>();
        caches.add(SimpleModelCache.getInstance(this.getClass().getName()));
        return caches;
    }

    /**
     * Clears the delayed flag so this load calls getAsync even after setDelayed(true). onLoaded or
     * onLoadFailed then restores the flag from mIsDelayedAfterLoad.
     */
    public void loadModelsDelayed(final Context ctx, boolean fromCache, OnModelLoadListener loadListener) {
        this.mIsDelayed = false;
        loadModels(ctx, fromCache, loadListener);
    }
    
    /**
     * Skips the cache lookup so getAsync runs, and marks the caches to be cleared once listeners
     * have been told of the result.
     */
    public void save(final Context ctx, OnModelLoadListener loadListener) {
        this.mClearCachesOnLoad  = true;
        loadModelsDelayed(ctx, false, loadListener);
    }

    public void loadModels(final Context ctx, boolean fromCache, OnModelLoadListener loadListener) {
        loadInner(ctx, fromCache, true, loadListener);
    }

    private void loadInner(final Context ctx, final boolean useCache, final boolean loadAsync, OnModelLoadListener loadListener) {
        init();

        BaseApplication.app.addModelLoaderClass(this);

        // Duplicate registrations are ignored. The listener joins the shared list, so whichever
        // load for this identifier delivers next will call it.
        if (loadListener != null && !mOnModelLoadListeners.contains(loadListener)) {
            mOnModelLoadListeners.add(loadListener);
        }

        // new Handler() binds to the Looper of the calling thread, so the first load must come
        // from a thread that has one, and results are posted there.
        if (this.mHandler == null) {
            this.mHandler = new Handler();
        }

        new Thread() {
            public void run() {

                // Loader instances with equal identifiers get the same Lock, so their loads of one
                // key run one after another.
                synchronized (mLoadingLock) {
                    if (useCache) {
                        TYPE objects = null;
                        synchronized (mCacheLock) {
                            objects = getFromCache(ctx, mParams);
                        }
                        if (objects != null) {
                            onLoaded(ctx, objects);
                            return;
                        }
                    }

                    // While delayed, or when called from notifyIfModelsSaved, a cache miss ends
                    // here, and listeners stay registered for a later load.
                    if (!mIsDelayed && loadAsync) {
                        try {
                            TYPE objects = getAsync(ctx.getApplicationContext(), mParams);
                            // A null result notifies no one and is not cached, so listeners remain
                            // registered.
                            if (objects != null) {
                                onLoaded(ctx, objects);
                                synchronized (mCacheLock) {
                                    putToCache(ctx, mParams, objects);
                                }
                            }
                        } catch (Throwable e) {
                            // Any Throwable from getAsync goes to listeners through
                            // onModelLoadFailed instead of ending the thread.
                            onLoadFailed(e);
                        }
                    }
                }
            }
        }.start();
    }

    protected abstract TYPE getAsync(Context ctx, PARAMS params) throws Throwable;

    /**
     * This is a cache-only pass. A cached result is delivered and the caches are then cleared.
     * With no cached value nothing is delivered, and the clear stays pending.
     */
    public void notifyIfModelsSaved(final Context ctx, OnModelLoadListener loadListener) {
        this.mClearCachesOnLoad = true;
        loadInner(ctx, true, false, loadListener);
    }

    public void removeListener(OnModelLoadListener onModelLoadListener) {
        if (mOnModelLoadListeners != null) {
            mOnModelLoadListeners.remove(onModelLoadListener);
        }
    }

    /**
     * Returns null when there are no caches or the first cache has no entry for params.
     */
    protected TYPE getFromCache(Context ctx, PARAMS params) {

        // Only the first cache is consulted
        TYPE objects = null;
        int cacheCount = mCaches.size();
        if (cacheCount > 0) {
            ModelCache cache = mCaches.get(0);
            objects = (TYPE) cache.get(ctx, params);
        }
        return objects;
    }

    protected void putToCache(Context ctx, PARAMS params, TYPE objects) {
        for (ModelCache cache : mCaches) {
            if( cache.put(ctx, params, objects)) {
                break;
            }
        }
    }

    /**
     * A plain monitor object. getInstance hands out one Lock per key string, so separate loader
     * instances with equal keys synchronize on the same object.
     */
    private static class Lock {
        private static HashMap<String, Lock> sInstances = new HashMap<String, ModelLoader.Lock>();

        public static Lock getInstance(String identifier) {
            if (!sInstances.containsKey(identifier)) {
                sInstances.put(identifier, new Lock());
            }
            return sInstances.get(identifier);
        }
    }

    /**
     * An exception from one listener is printed and swallowed so the remaining listeners still
     * run. The list is emptied before they are called, which makes listeners one-shot: each load
     * must pass its listener again, and may do so from inside a callback.
     */
    protected void onLoaded(final Context ctx, final TYPE objects) {
        // Restores the delayed state chosen by setDelayed, undoing the temporary clear made by
        // loadModelsDelayed.
        mIsDelayed = mIsDelayedAfterLoad;

        mHandler.post(new Runnable() {
            public void run() {
                ArrayList<OnModelLoadListener> listeners = new ArrayList<OnModelLoadListener>(mOnModelLoadListeners);
                mOnModelLoadListeners.clear();

                for (OnModelLoadListener<TYPE> onModelLoadListener : listeners) {
                    try {
                        onModelLoadListener.onModelLoaded(objects);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }

                // Caches are cleared only when at least one listener was notified. Otherwise
                // mClearCachesOnLoad stays set until a later delivery.
                if (!listeners.isEmpty() && mClearCachesOnLoad) {
                    clearModelCaches(ctx);
                    mClearCachesOnLoad = false;
                }
            }
        });
    }

    /**
     * A failure never clears caches, so a clear requested by save stays pending.
     */
    protected void onLoadFailed(final Throwable error) {
        mIsDelayed = mIsDelayedAfterLoad;

        mHandler.post(new Runnable() {
            public void run() {
                ArrayList<OnModelLoadListener> listeners = new ArrayList<OnModelLoadListener>(mOnModelLoadListeners);
                mOnModelLoadListeners.clear();

                for (OnModelLoadListener<TYPE> onModelLoadListener : listeners) {
                    try {
                        onModelLoadListener.onModelLoadFailed(error);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Clears every entry of every cache, across all params, while holding the class-wide cache
     * lock.
     */
    public void clearModelCaches(Context ctx) {
        init();

        synchronized (mCacheLock) {
            for (ModelCache cache : mCaches) {
                cache.clear(ctx);
            }
        }
    }

    /**
     * Removes only this loader's params entry from each cache.
     */
    public void clearModelCache(Context ctx) {
        init();

        synchronized (mCacheLock) {
            for (ModelCache cache : mCaches) {
                cache.remove(ctx, mParams);
            }
        }
    }

    /**
     * Sets both the current flag and the post-load flag. While true, loads are answered only from
     * cache.
     */
    public void setDelayed(boolean delayedFlag) {
        this.mIsDelayed = delayedFlag;
        this.mIsDelayedAfterLoad = delayedFlag;
    }

    /**
     * Example: a class a.b.UserLoader with params whose toString is 42 gives a.b.UserLoader42.
     * Params with equal text share listeners and the loading lock.
     */
    protected String getIdentifier() {
        return this.getClass().getName() + (mParams == null ? "" : mParams.toString());
    }

    /**
     * The cache lock is keyed by class name alone because the default cache is shared per class,
     * while the loading lock uses the full identifier. Both are resolved once per instance.
     */
    private void init() {
        if (mCacheLock == null) {
            mCacheLock = Lock.getInstance("__cache__" + (this.getClass().getName()));
            mLoadingLock = Lock.getInstance("__loading__" + getIdentifier());
        }

        if (mCaches == null) {
            mCaches = getCaches();
        }
    }
}
