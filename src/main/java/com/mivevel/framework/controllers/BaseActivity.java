/*
 * Base activity that inflates an optional layout, binds views through ViewFinder, sets up a
 * toolbar and drives a DataLoaderController through the activity lifecycle. Loaders are registered
 * and started on resume, lose their listeners on pause, and are saved and restored with instance
 * state. Navigation extras from the launch intent, new intents and results are merged into one
 * bundle. Fragments of the base type are tracked so interruptAll reaches them. When a scene
 * transition is found, the enter transition is postponed until startPostponedEnterSceneTransition
 * is called.
 */
package com.mivevel.framework.controllers;

import android.annotation.TargetApi;
import android.app.Fragment;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;

import com.bumptech.glide.Glide;
import com.mivevel.framework.dataloading.BackgroundDataLoader;
import com.mivevel.framework.dataloading.OnLoadListener;
import com.mivevel.framework.utils.NavigationUtils;
import com.mivevel.framework.utils.NetworkManager;
import com.mivevel.framework.utils.ViewFinder;

import java.util.ArrayList;

public abstract class BaseActivity extends AppCompatActivity implements Controller, NetworkManager.NetworkListener {

    /**
     * Read in onCreate, so it must be set before super.onCreate runs. When it is null, no content
     * view is set.
     */
    @Nullable public Integer mLayoutResId;
    /**
     * Starts as the launch extras. Keys arriving later through new intents or results overwrite
     * earlier ones.
     */
    private Bundle mSavedNavigationExtras;

    @Nullable protected Toolbar toolbar;
    private String mToolbarTitle;
    protected ArrayList<BaseFragment> mAttachedFragments = new ArrayList<>();

    private boolean mIsNetworkAvailable = true;
    Boolean mHasSceneTransition;
    /**
     * The chained assignment starts both flags at false.
     */
    Boolean mEnterTransitionPostponed = mHasSceneTransition = false;
    /**
     * True from onPause until the next onResume. While it is set, startActivityForResult ignores
     * requests.
     */
    private boolean mNavigated = false;

    protected boolean mFindAllInSuperclasses = false;
    /**
     * Passed to ViewFinder.findAll together with mFindAllInSuperclasses, after the content view is
     * set.
     */
    protected int mFindAllDepth = -1;

    protected void setupToolbar() {
        // The return value is unused. Setup goes on only if the toolbar field is non-null
        // afterwards.
        ViewFinder.find(this, findViewById(android.R.id.content), "toolbar", true, 5);
        if (toolbar == null) return;

        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            // Applies a title given through setToolbarTitle before the toolbar existed.
            if (mToolbarTitle != null) actionBar.setTitle(mToolbarTitle);
        }
    }

    public void setToolbarTitle(String title) {
        mToolbarTitle = title;
        // With no action bar yet, the title is only stored and applied later in setupToolbar.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(mToolbarTitle);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mSavedNavigationExtras = getIntent().getExtras();

        // The window feature must be requested before setContentView adds content, so this check
        // runs first.
        if (checkForSceneTransition()) {
            getWindow().requestFeature(Window.FEATURE_ACTIVITY_TRANSITIONS);
        }

        setContentView();
        // Views are bound after the layout exists and before setupToolbar, which reads the toolbar
        // field.
        ViewFinder.findAll(this, findViewById(android.R.id.content), mFindAllInSuperclasses, mFindAllDepth);
        setupToolbar();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // putAll copies entries into the kept bundle, so a key in the new intent replaces the same
        // key from before.
        if (mSavedNavigationExtras == null) mSavedNavigationExtras = intent.getExtras();
        else if (intent.getExtras() != null) mSavedNavigationExtras.putAll(intent.getExtras());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data != null) {
            // Result extras are merged the same way as in onNewIntent. A null data intent changes
            // nothing.
            if (mSavedNavigationExtras == null) mSavedNavigationExtras = data.getExtras();
            else {
                if (data.getExtras() != null)
                    mSavedNavigationExtras.putAll(data.getExtras());
            }
        }
    }

    protected void setContentView() {
        if (mLayoutResId != null) setContentView(mLayoutResId);
    }

    /* Data Loading Controller */

    DataLoaderController mDataLoaderController = new DataLoaderController() {
        @Override
        public void registerLoaders() {
            BaseActivity.this.registerLoaders();
        }
    };

    public void registerLoader(@NonNull BackgroundDataLoader loader, OnLoadListener listener) { mDataLoaderController.registerLoader(loader, listener); }


    /* LIFECYCLE */

    @Override
    protected void onStart() {
        checkForSceneTransition();
        super.onStart();
    }

    @CallSuper
    @Override
    public void onResume() {
        super.onResume();

        mNavigated = false;

        Runtime.getRuntime().gc();
        long memoryMax = Runtime.getRuntime().maxMemory();
        // The value is the maximum heap minus the used heap (total minus free). With max 256 MB,
        // total 200 MB and free 20 MB it is 76 MB, above 256/5 = 51 MB, so Glide's memory cache is
        // kept. Only below one fifth is it cleared.
        long memoryAvailable = memoryMax - Runtime.getRuntime().totalMemory() + Runtime.getRuntime().freeMemory();
        if (memoryAvailable < memoryMax / 5) {
            Glide.get(getApplicationContext()).clearMemory();
        }

        // Undone in onPause, so connectivity changes arrive only while the activity is resumed.
        NetworkManager.registerNetworkListener(this, this);
        // Runs registerLoaders, applies any restored loader states and starts every registered
        // loader.
        mDataLoaderController.onResume();
    }

    @Override
    @CallSuper
    public void onPause() {
        NetworkManager.removeNetworkListener(this, this);
        mDataLoaderController.onPause();

        mNavigated = true;
        super.onPause();
    }

    @Override
    @CallSuper
    public void onDestroy() {
        mDataLoaderController.onDestroy();
        super.onDestroy();
    }

    @Override
    public void finish() {
        // Loaders of this activity and of its attached base fragments are interrupted before
        // finishing.
        interruptAll();
        super.finish();
    }

    public void interruptAll() {
        mDataLoaderController.interruptAll();
        for (BaseFragment fragment : mAttachedFragments) {
            fragment.interruptAll();
        }
    }

    /* RETAINED FRAGMENT LISTENERS */

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        if (fragment instanceof BaseFragment) {
            // The contains check keeps a fragment from being listed twice if its attach is
            // reported again.
            if (!mAttachedFragments.contains(fragment))
                mAttachedFragments.add((BaseFragment) fragment);
        }
    }

    /**
     * Called from BaseFragment.onDetach, so detached fragments no longer receive interruptAll.
     */
    public void onDetachFragment(Fragment fragment) {
        mAttachedFragments.remove(fragment);
    }

    /* ANIMATION */

    protected Boolean checkForSceneTransition() {
        // Once a transition has been found, the check is skipped. Below Lollipop it always returns
        // false.
        if (!mHasSceneTransition && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if ((mHasSceneTransition = NavigationUtils.checkForSceneTransition(this, true))) {
                if (!mEnterTransitionPostponed) {
                    // Postponed only once. startPostponedEnterSceneTransition clears the flag and
                    // resumes the transition.
                    postponeEnterTransition();
                    mEnterTransitionPostponed = true;
                }
            } else {
                mEnterTransitionPostponed = false;
            }
        }

        return mHasSceneTransition;
    }

    public void startPostponedEnterSceneTransition() {
        if (mEnterTransitionPostponed) {
            mEnterTransitionPostponed = false;

            // Start the postponed transition on the next pre-draw pass
            final View decor = getWindow().getDecorView();
            decor.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    // Removing the listener first makes the start run on a single pre-draw pass.
                    // Returning true lets that frame draw.
                    decor.getViewTreeObserver().removeOnPreDrawListener(this);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) startEnterTransition();
                    return true;
                }
            });

        }
    }

    public boolean hasPostponedEnterTransition() {
        return mEnterTransitionPostponed;
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode, @Nullable Bundle options) {
        // A request made between onPause and the next onResume is ignored without any error.
        if (!mNavigated) super.startActivityForResult(intent, requestCode, options);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void startEnterTransition() {
        startPostponedEnterTransition();
    }


    @CallSuper
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mDataLoaderController.onSaveInstanceState(outState);
    }

    @CallSuper
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        mDataLoaderController.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Hook called by the loader controller on every resume. Subclasses call registerLoader from
     * here.
     */
    public void registerLoaders() {}

    public Bundle getSavedNavigationExtras() {
        return mSavedNavigationExtras;
    }

    /* NETWORK LISTENER */

    public void onNetworkConnectivityChanged(boolean isConnected) {
        // Only changes are acted on. Since the flag starts true, a first connected report does
        // nothing.
        if (mIsNetworkAvailable != isConnected) {
            mIsNetworkAvailable = isConnected;
            if (isConnected) {
                onNetworkAvailable();
            } else onNetworkUnavailable();
        }
    }

    public void onNetworkAvailable() {}

    public void onNetworkUnavailable() {
        // Losing the network interrupts this activity's loaders. By default, onNetworkAvailable
        // starts nothing again.
        mDataLoaderController.interruptAll();
    }

}
