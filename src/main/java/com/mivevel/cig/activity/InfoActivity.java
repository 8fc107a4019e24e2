/*
 * Shows an information screen between the form and the photos. Its continue button starts
 * PhotoActivity and the back key starts DataActivity, and each path navigates forward, so this
 * screen is finished once the target starts.
 */
package com.mivevel.cig.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.mivevel.cig.R;
import com.mivevel.framework.controllers.BaseActivity;
import com.mivevel.framework.utils.NavigationUtils;

/**
 * Tells the user that the photos of the documents come next.
 */
public class InfoActivity extends BaseActivity {

    private Button bContinue = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        mLayoutResId = R.layout.activity_info;

        super.onCreate(savedInstanceState);

        // Clearing the navigation icon removes the toolbar's up arrow, so leaving goes only
        // through the back key or the continue button.
        toolbar.setNavigationIcon(null);
        setToolbarTitle(getString(R.string.info_title));

        bContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new NavigationUtils.Builder(InfoActivity.this)
                        .setTargetActivity(PhotoActivity.class)
                        .setShouldNavigateForward(true)
                        .navigate();
            }
        });
    }

    /**
     * Back starts a new DataActivity and finishes this screen, so the form opens again instead of
     * whatever lay below on the stack.
     */
    @Override public void onBackPressed() {
        super.onBackPressed();
        new NavigationUtils.Builder(this)
                .setTargetActivity(DataActivity.class)
                .setShouldNavigateForward(true)
                .navigate();
    }
}
