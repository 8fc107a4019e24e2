/*
 * Fragment counterpart of the base activity. It inflates an optional layout, binds views, drives
 * its own DataLoaderController from resume, pause, destroy and instance state, and listens for
 * network changes while resumed. It records its host when that host is a BaseActivity and tells
 * the host on detach, so the activity drops it from its fragment list.
 */
package com.mivevel.framework.controllers;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mivevel.framework.dataloading.BackgroundDataLoader;
import com.mivevel.framework.dataloading.OnLoadListener;
import com.mivevel.framework.utils.NetworkManager;
import com.mivevel.framework.utils.ViewFinder;

public class BaseFragment extends Fragment implements Controller, NetworkManager.NetworkListener {

    /**
     * Set only when the host is a BaseActivity. Cleared on detach.
     */
    @Nullable private BaseActivity parentBaseActivity;
    @Nullable public Integer mLayoutResId;

    private boolean mIsNetworkAvailable = true;

    protected boolean mFindAllInSuperclasses = false;
    protected int mFindAllDepth = -1;

    /* Data Loading Controller */

    DataLoaderController mDataLoaderController = new DataLoaderController() {
        @Override
        public void registerLoaders() {
            BaseFragment.this.registerLoaders();
        }
    };

    /* LIFECYCLE */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Saved loader state is handed to the controller here, when the view is created. It
        // reaches the loaders only on the next onResume.
        if (savedInstanceState != null) {
            onRestoreInstanceState(savedInstanceState);
        }

        View view = null;

        // With no layout id, the fragment returns a null view.
        if (mLayoutResId != null) {
            view = inflater.inflate(mLayoutResId, container, false);
            ViewFinder.findAll(this, view, mFindAllInSuperclasses, mFindAllDepth);
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    @CallSuper
    public void onResume() {
        super.onResume();
        // Loaders are registered, restored and started before the network listener is added.
        mDataLoaderController.onResume();
        NetworkManager.registerNetworkListener(getActivity(), this);
    }

    @Override
    @CallSuper
    public void onPause() {
        mDataLoaderController.onPause();
        NetworkManager.removeNetworkListener(getActivity(), this);
        super.onPause();
    }

    @Override
    @CallSuper
    public void onDestroy() {
        mDataLoaderController.onDestroy();
        super.onDestroy();
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Both attach overloads record the host, so whichever one runs sets the same field.
        if (context instanceof BaseActivity) parentBaseActivity = (BaseActivity) context;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof BaseActivity) parentBaseActivity = (BaseActivity) activity;
    }

    @Override
    public void onDetach() {
        if (parentBaseActivity != null) {
            // Removes this fragment from the list that the activity's interruptAll walks.
            parentBaseActivity.onDetachFragment(this);
            parentBaseActivity = null;
        }
        super.onDetach();
    }

    public void registerLoader(@NonNull BackgroundDataLoader loader, OnLoadListener listener) { mDataLoaderController.registerLoader(loader, listener); }

    public void interruptAll() { mDataLoaderController.interruptAll(); }

    /* RETAINING FRAGMENT */

    @CallSuper
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        mDataLoaderController.onSaveInstanceState(outState);
    }

    @CallSuper
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        mDataLoaderController.onRestoreInstanceState(savedInstanceState);
    }

    public void registerLoaders() {}

    /* NETWORK LISTENER */

    public void onNetworkConnectivityChanged(boolean isConnected) {
        // As in the activity, only a change triggers a callback, and the flag starts true.
        if (mIsNetworkAvailable != isConnected) {
            mIsNetworkAvailable = isConnected;
            if (isConnected) {
                onNetworkAvailable();
            } else onNetworkUnavailable();
        }
    }

    public void onNetworkAvailable() {}

    /**
     * Unlike the activity, a network loss does not interrupt this fragment's loaders by default.
     */
    public void onNetworkUnavailable() {}
}
