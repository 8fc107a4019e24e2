/*
 * Shows a full-screen splash with a version label, stores a picture band height computed from the
 * screen width, then settles storage and camera permissions before moving on. startApp is reached
 * either directly from checkPermissions when nothing is missing, or from
 * onRequestPermissionsResult after the system dialog. It then waits one second on the main thread
 * and navigates to DataActivity with a show_first_warning flag.
 */
package com.mivevel.cig.activity;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.mivevel.cig.Globals;
import com.mivevel.cig.R;
import com.mivevel.framework.controllers.BaseActivity;
import com.mivevel.framework.utils.GeneralUtils;
import com.mivevel.framework.utils.NavigationUtils;
import com.mivevel.framework.utils.Preferences;

import java.util.HashMap;

public class SplashActivity extends BaseActivity {

    public static final int PERMISSIONS_READ = 0;

    private TextView version = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout id, title removal and fullscreen flags are all set before super.onCreate
        // runs, and requestWindowFeature must be called before any content view is set.
        mLayoutResId = R.layout.activity_splash;

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        int width = GeneralUtils.getScreenSize(this)[0];
        // The picture band height in pixels, truncated: with a rate of 0.7, a 1080-pixel-wide
        // screen gives 756. It is saved under the key rectHeight.
        int rectHeight = (int) (width * Globals.PICTURES_RATE);

        Preferences.getInstance(this).setInt("rectHeight", rectHeight);

        super.onCreate(savedInstanceState);

        checkPermissions();
        String name = "1.05";
        int code = 5;
        version.setText(String.format(getString(R.string.version), name, "" + code));

    }

    /**
     * On API 23+, the request happens whenever any of the three permissions is missing. When all
     * are granted, the app starts at once.
     */
    private void checkPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                (ActivityCompat.checkSelfPermission(this,
                        Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(this,
                        Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.CAMERA},
                    PERMISSIONS_READ);
        } else {
            startApp();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Any result for this request code starts the app, whether or not the permissions were
        // granted, so a denial does not keep the user on the splash.
        if (requestCode == PERMISSIONS_READ) {
            startApp();
        }
    }

    private void startApp() {
        Globals.removeSavings(SplashActivity.this);

        // The Handler is tied to the current thread's looper, which is the main thread here, so
        // the navigation runs on the UI thread after 1000 ms.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    HashMap<String, Object> data = new HashMap<>();
                    data.put("show_first_warning", true);

                    new NavigationUtils.Builder(SplashActivity.this)
                            .setTargetActivity(DataActivity.class)
                            .setShouldNavigateForward(true)
                            .setData(data)
                            .navigate();
                } catch (Throwable t) {
                    // A failure while navigating is only printed, and the splash screen stays
                    // shown.
                    t.printStackTrace();
                }
            }
        }, 1000);
    }
}
