/*
 * Runs a subclass's loadInBackground on a SingleUseBackgroundWorkerThread and reports the outcome
 * to one OnLoadListener on the thread that started the load. The static sSavedThreads map, keyed
 * by loader id, lets a later loader with the same id take over a worker that is still running, or
 * pick up the result the worker has cached, instead of starting a new one. The worker writes the
 * result or error into the loader and then posts onLoadFinished. onLoadFinished clears the
 * per-load state, then calls the listener. The flags track delayed, loading, loaded and
 * interrupted states.
 */
package com.mivevel.framework.dataloading;

import android.os.Bundle;
import android.os.Handler;

import java.util.HashMap;

public abstract class BackgroundDataLoader implements DataLoading {

    private String mLoaderId;
    private String mRefreshId;

    private SingleUseBackgroundWorkerThread mWorker;
    /**
     * Shared by all instances; an entry stays until the load finishes, is interrupted, or cleanup
     * runs.
     */
    private static HashMap<String, SingleUseBackgroundWorkerThread> sSavedThreads = new HashMap<>();

    private boolean mIsDelayed = false;
    /**
     * Delay to restore after each finish or interrupt, so a delayed loader needs startLoading
     * again for every run.
     */
    private boolean mIsDelayedAfterLoad = false;

    private boolean mIsLoading = false;
    private boolean mIsInterrupted = false;
    private boolean mIsLoaded = false;


    public BackgroundDataLoader(String loaderId) {
        mLoaderId = loaderId;
        mRefreshId = loaderId;
    }

    public BackgroundDataLoader(String loaderId, boolean isDelayed) {
        this(loaderId);
        setDelayed(isDelayed);
    }

    public BackgroundDataLoader(String loaderId, OnLoadListener loadListener) {
        this(loaderId);
        mLoadListener = loadListener;
    }

    private Object mResult;
    private Throwable mError;
    private OnLoadListener mLoadListener;

    public abstract Object loadInBackground() throws Throwable;

    /**
     * Interrupts every saved worker and forgets them all; loaders still attached get no callback.
     */
    public static void cleanup() {
        for (String loaderId : sSavedThreads.keySet()) {
            sSavedThreads.get(loaderId).interrupt();
        }

        sSavedThreads.clear();
    }

    public void setDelayed(boolean delayed) {
        mIsDelayed = delayed;

        mIsDelayedAfterLoad = delayed;
    }

    void setResult(Object result) {
        mResult = result;
    }

    void setError(Throwable error) {
        mError = error;
    }

    public boolean startLoading() {
        // Lifts the delay for this run only; onLoadFinished and interrupt restore it from
        // mIsDelayedAfterLoad.
        mIsDelayed = false;

        return startLoadInWorker();
    }

    public boolean startLoadInWorker() {
        // Returns false without touching state when delayed or already loaded; load() clears
        // mIsLoaded first.
        if (mIsDelayed || mIsLoaded) {
            return false;
        }

        // Captured so a posted cached result is delivered only if the listener is unchanged when
        // the post runs.
        final OnLoadListener loadListener = mLoadListener;

        mIsLoading = true;
        mIsInterrupted = false;

        if (mLoaderId != null) {
            // A saved worker's cached result is read under the worker's own monitor, the same one
            // it writes with.
            mWorker = sSavedThreads.get(mLoaderId);

            if (mWorker != null) {
                synchronized (mWorker) {
                    mResult = mWorker.getResult();
                    mError = mWorker.getError();
                }
            }
        }

        if (mWorker != null) {
            // Holding the worker's loader lock keeps the worker from delivering between this check
            // and the handover.
            synchronized (mWorker.getDataLoaderLock()) {
                if (mResult != null || mError != null) {
                    // The worker has already finished, so the cached outcome is posted to this
                    // thread's Looper instead of waiting for a delivery.
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            if (mLoadListener == loadListener) {
                                onLoadFinished();
                            }
                        }
                    });
                } else {
                    // Still running: the worker now delivers to this loader instead of whichever
                    // loader started it.
                    mWorker.setDataLoader(this);
                }
            }
        } else {
            mWorker = new SingleUseBackgroundWorkerThread(mLoaderId, this);

            if (mLoaderId != null) {
                // Without an id the worker is not saved and cannot be taken over.
                sSavedThreads.put(mLoaderId, mWorker);
            }

            mWorker.start();
        }

        return true;
    }

    public boolean load() {
        if (isLoading()) {
            return false;
        }

        // Resetting the flag lets a finished loader run again; a load already in progress makes
        // this return false.
        mIsLoaded = false;

        return startLoading();
    }

    public boolean reload() {
        return load();
    }

    public void setIsLoaded(boolean isLoaded) {
        mIsLoaded = isLoaded;
    }

    public boolean isLoading() {
        return mIsLoading;
    }

    public boolean isLoaded() {
        return mIsLoaded;
    }

    public boolean isInterrupted() {
        return mIsInterrupted;
    }

    void onLoadFinished() {
        // Without a listener nothing is cleared and the loader stays marked as loading.
        if (mLoadListener == null) {
            return;
        }

        if (mLoaderId != null) {
            // The outcome has been consumed, so a later loader with this id starts a fresh worker.
            sSavedThreads.remove(mLoaderId);
        }

        Object result = mResult;
        Throwable error = mError;
        OnLoadListener loadListener = mLoadListener;

        mIsDelayed = mIsDelayedAfterLoad;

        mWorker = null;
        mLoadListener = null;

        mResult = null;
        mError = null;

        // State is cleared before the listener runs, so the listener can call load() again and be
        // accepted.
        mIsLoading = false;

        if (error != null) {
            loadListener.onLoadFailed(error);
        } else {
            mIsLoaded = true;

            loadListener.onLoadSuccess(result);
        }
    }

    @Override
    public void interrupt() {
        if (mLoaderId != null) {
            sSavedThreads.remove(mLoaderId);
        }

        mIsLoading = false;

        try {
            // mWorker is null when no load is in progress; the resulting exception is caught and
            // printed.
            mWorker.interrupt();
        } catch (Throwable t) {
            t.printStackTrace();
        }

        mIsDelayed = mIsDelayedAfterLoad;

        mWorker = null;
        mLoadListener = null;

        mResult = null;
        mError = null;

        mIsInterrupted = true;
    }

    @Override
    public void addOnLoadListener(OnLoadListener loadListener) {
        mLoadListener = loadListener;
    }

    public void removeLoadListener() {
        mLoadListener = null;
    }

    public void suspendUntilNextLoader() {
        try {
            if (mWorker != null) {
                // Detaches this loader only if it is still the worker's loader; the worker keeps
                // running and its saved entry stays, so a later loader with the same id can take
                // it over.
                mWorker.suspendUntilNextLoader(this);
            }
        } catch (Throwable t) {
            //ignore
        }

        removeLoadListener();
    }

    public void setLoaderId(String loaderId) {
        mLoaderId = loaderId;
    }

    public String getLoaderId() {
        return mLoaderId;
    }

    public void setRefreshId(String refreshId) {
        mRefreshId = refreshId;
    }

    public String getRefreshId() {
        return mRefreshId;
    }

    public void onSaveInstanceState(Bundle outState) {
        if (mLoaderId == null) {
            return;
        }

        // Only loaders with an id save state, since only they can reconnect to a saved worker.
        outState.putBoolean("is_delayed", mIsDelayed);
        outState.putBoolean("is_loaded", mIsLoaded);
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
        if (mLoaderId == null) {
            return;
        }

        mIsDelayed = savedInstanceState.getBoolean("is_delayed");
        mIsLoaded = savedInstanceState.getBoolean("is_loaded");
    }

}
