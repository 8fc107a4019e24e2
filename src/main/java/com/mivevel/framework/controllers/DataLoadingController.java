/*
 * Package-private contract for a lifecycle-bound loader controller. It adds a loader registration
 * hook, register and unregister calls, and onDestroy to Controller.
 */
package com.mivevel.framework.controllers;

import android.support.annotation.NonNull;

import com.mivevel.framework.dataloading.BackgroundDataLoader;
import com.mivevel.framework.dataloading.OnLoadListener;

interface DataLoadingController extends Controller{

    void onResume();
    void onPause();

    void onDestroy();

    void registerLoaders();

    void registerLoader(@NonNull BackgroundDataLoader loader, OnLoadListener listener);
    void unregisterLoader(@NonNull BackgroundDataLoader loader);
}
