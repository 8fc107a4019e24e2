package com.mivevel.framework.utils;

import android.app.Activity;
import android.content.Intent;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Starts screens with data, and reads that data back in the started screen.
 */
public class NavigationUtils {

    public static final String EXTRA_DATA = "navigation_data";
    /**
     * Set on the intent of a screen opened with a scene transition.
     */
    public static final String EXTRA_SCENE_TRANSITION = "navigation_scene_transition";

    public static class Builder {

        private Activity mActivity;
        private Class<?> mTargetActivity;
        private boolean mShouldNavigateForward = false;
        private Serializable mData;

        public Builder(Activity activity) {
            mActivity = activity;
        }

        public Builder setTargetActivity(Class<?> targetActivity) {
            mTargetActivity = targetActivity;
            return this;
        }

        /**
         * Navigating forward leaves the current screen: it is finished once the target starts.
         */
        public Builder setShouldNavigateForward(boolean shouldNavigateForward) {
            mShouldNavigateForward = shouldNavigateForward;
            return this;
        }

        public Builder setData(Serializable data) {
            mData = data;
            return this;
        }

        public void navigate() {
            Intent intent = new Intent(mActivity, mTargetActivity);
            if (mData != null) intent.putExtra(EXTRA_DATA, mData);
            mActivity.startActivity(intent);
            if (mShouldNavigateForward) mActivity.finish();
        }
    }

    /**
     * The data the screen was started with; an empty map when there was none.
     */
    public static Serializable getData(Activity activity) {
        Serializable data = activity.getIntent().getSerializableExtra(EXTRA_DATA);
        return data != null ? data : new HashMap<String, Object>();
    }

    /**
     * Whether the screen was opened with a scene transition; with remove, the mark is taken off
     * its intent, so the screen recreated from it does not wait for a transition again.
     */
    public static boolean checkForSceneTransition(Activity activity, boolean remove) {
        Intent intent = activity.getIntent();
        boolean hasSceneTransition = intent != null && intent.getBooleanExtra(EXTRA_SCENE_TRANSITION, false);
        if (hasSceneTransition && remove) intent.removeExtra(EXTRA_SCENE_TRANSITION);
        return hasSceneTransition;
    }
}
