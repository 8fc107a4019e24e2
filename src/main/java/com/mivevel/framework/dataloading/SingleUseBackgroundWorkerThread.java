/*
 * Runs one load on its own thread and hands the outcome back through a Handler created by start on
 * the starting thread, which therefore needs a Looper. With a loader id the outcome is also cached
 * under this object's monitor, so a later BackgroundDataLoader can read it with getResult and
 * getError. The target loader can be swapped or cleared under mDataLoaderLock by setDataLoader,
 * suspendUntilNextLoader and interrupt. interrupt also drops the Handler, so nothing further is
 * posted.
 */
package com.mivevel.framework.dataloading;

import android.os.Handler;
import android.util.Log;

class SingleUseBackgroundWorkerThread extends Thread implements OnLoadListener {

    /**
     * Guards mDataLoader between this thread writing a result and the UI thread swapping or
     * clearing the target.
     */
    private final Object mDataLoaderLock = new Object();
    private boolean mIsInterrupted = false;

    private Handler mHandler;

    private BackgroundDataLoader mDataLoader;

    private String mLoaderId;
    private Object mResult;
    private Throwable mError;

    public SingleUseBackgroundWorkerThread(String loaderId, BackgroundDataLoader dataLoader) {
        mLoaderId = loaderId;
        mDataLoader = dataLoader;
    }

    @Override
    public synchronized void start() {
        // Created here, not in run, so posts reach the thread that calls start.
        mHandler = new Handler();

        super.start();
    }

    @Override
    public void run() {
        // The flag is checked only before loading starts; an interrupt during loadInBackground is
        // seen only when delivering.
        if (mIsInterrupted) {
            return;
        }

        try {
            Object data = mDataLoader.loadInBackground();

            onLoadSuccess(data);
        } catch (Throwable t) {
            Log.e(SingleUseBackgroundWorkerThread.class.getSimpleName(), "error on thread: " + mLoaderId, t);

            onLoadFailed(t);
        }
    }

    @Override
    public void interrupt() {
        synchronized (mDataLoaderLock) {
            // Cleared under the lock so a concurrent delivery sees either the old loader or none.
            mDataLoader = null;
        }

        mHandler = null;

        mIsInterrupted = true;

        super.interrupt();
    }

    public void suspendUntilNextLoader(DataLoading dataLoader) {
        synchronized (mDataLoaderLock) {
            // Another loader has already taken over, so this caller must not detach it.
            if (mDataLoader != dataLoader) {
                return;
            }

            mDataLoader = null;
        }
    }

    @Override
    public void onLoadSuccess(Object result) {
        if (mLoaderId != null) {
            // Cached only when an id exists, because only then can a later loader find this
            // worker.
            synchronized (this) {
                mResult = result;
                mError = null;
            }
        }

        synchronized (mDataLoaderLock) {
            // Detached or interrupted: the result stays only in the cache for a later loader with
            // the same id.
            if (mIsInterrupted || mDataLoader == null) {
                return;
            }

            mDataLoader.setResult(result);
            mDataLoader.setError(null);
        }

        Handler handler = mHandler;

        if (handler == null) {
            return;
        }

        // mDataLoader is read when the runnable runs, so a loader attached in the meantime
        // receives the callback; any Throwable from it is printed.
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    mDataLoader.onLoadFinished();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onLoadFailed(final Throwable error) {
        if (mLoaderId != null) {
            synchronized (this) {
                mResult = null;
                mError = error;
            }
        }

        // Unlike onLoadSuccess this does not check mIsInterrupted; after interrupt the null
        // Handler still stops the post.
        synchronized (mDataLoaderLock) {
            if (mDataLoader != null) {
                mDataLoader.setResult(null);
                mDataLoader.setError(error);
            }
        }

        Handler handler = mHandler;

        if (handler == null) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    mDataLoader.onLoadFinished();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public Object getDataLoaderLock() {
        return mDataLoaderLock;
    }

    public Object getResult() {
        return mResult;
    }

    public Throwable getError() {
        return mError;
    }


    public void setDataLoader(BackgroundDataLoader dataLoader) {
        mDataLoader = dataLoader;
    }

}
