/*
 * Owns the background data loaders of one screen and moves them through its lifecycle. Every
 * resume calls the host's registerLoaders hook, restores saved loader states and then starts each
 * loader. Pause removes load listeners, and destroy suspends or interrupts loaders. Saved state is
 * kept per loader id inside one bundle key.
 */
package com.mivevel.framework.controllers;

import android.os.Bundle;
import android.support.annotation.NonNull;

import com.mivevel.framework.dataloading.BackgroundDataLoader;
import com.mivevel.framework.dataloading.OnLoadListener;
import com.mivevel.framework.utils.DataUtils;

import java.util.ArrayList;

public abstract class DataLoaderController implements DataLoadingController {

    private static final String LOADERS_STATES = "DLC__loaders_states";

    /**
     * Duplicates are kept out by contains, so registering again on each resume does not grow the
     * list.
     */
    private ArrayList<BackgroundDataLoader> mRegisteredLoaders = new ArrayList<>();
    private Bundle mLoadersStates;

    public void registerLoader(@NonNull BackgroundDataLoader loader, OnLoadListener listener) {
        if (!mRegisteredLoaders.contains(loader)) mRegisteredLoaders.add(loader);
        String refreshId = loader.getRefreshId();
        // A pending refresh for this id stops the loader and marks it unloaded before DataUtils is
        // told. The listener is added after, since interrupt() drops it.
        if (DataUtils.isRefreshNeeded(refreshId)) {
            loader.interrupt();
            loader.setIsLoaded(false);
            DataUtils.onRefresh(refreshId);
        }
        if (listener != null) loader.addOnLoadListener(listener);
    }

    public void unregisterLoader(@NonNull BackgroundDataLoader loader) {
    }

    public void onResume() {
        registerLoaders();
        // Runs after registration so saved states can be matched to loaders by id. Runs before
        // activation so loaders start from their restored state.
        restoreLoadersStates();
        activateLoaders();
    }

    public void onPause() {
        for (BackgroundDataLoader loader : mRegisteredLoaders) {
            loader.removeLoadListener();
        }
    }

    public void interruptAll() {
        for (BackgroundDataLoader loader : mRegisteredLoaders) {
            loader.interrupt();
        }
    }

    @Override
    public void onDestroy() {
        for (BackgroundDataLoader loader : mRegisteredLoaders) {
            // Loaders with an id are suspended; loaders without one are interrupted.
            if (loader.getLoaderId() != null) loader.suspendUntilNextLoader();
            else loader.interrupt();
        }
    }

    /* STATE SAVING */

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Bundle allLoadersStates = new Bundle();

        for (BackgroundDataLoader loader : mRegisteredLoaders) {
            Bundle loaderState = new Bundle();
            String id = loader.getLoaderId();
            // Loaders without an id are not saved, since restore would have no key to find them
            // by.
            if (id != null) {
                loader.onSaveInstanceState(loaderState);
                allLoadersStates.putBundle(id, loaderState);
            }
        }

        outState.putBundle(LOADERS_STATES, allLoadersStates);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // Applied on the next resume only; it is null when nothing was saved under this key.
        mLoadersStates = savedInstanceState.getBundle(LOADERS_STATES);
    }

    protected void restoreLoadersStates() {
        if (mLoadersStates == null) return;

        for (BackgroundDataLoader loader : mRegisteredLoaders) {
            String id = loader.getLoaderId();
            if (id != null) {
                Bundle loaderState = mLoadersStates.getBundle(id);
                if (loaderState != null) loader.onRestoreInstanceState(loaderState);
            }
        }
        // Clearing makes saved states apply once; later resumes leave the loaders as they are.
        mLoadersStates = null;
    }

    /* OTHER */

    protected void activateLoaders() {
        for (BackgroundDataLoader loader: mRegisteredLoaders) {
            loader.startLoadInWorker();
        }
    }
}
