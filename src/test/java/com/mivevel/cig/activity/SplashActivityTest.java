/*
 * Runs the splash screen twice, once with all three permissions granted and once with one missing.
 * With all granted, it shows the version, stores rectHeight, clears the saved offer and keeps the
 * mediator number. After one second it starts the data form, which then shows its first-run
 * warning. With CAMERA missing, it requests all three permissions and starts the form only after
 * the result comes back.
 */
package com.mivevel.cig.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.mivevel.cig.R;
import com.mivevel.framework.utils.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    /**
     * The three permissions the splash screen checks; the second test grants only the first two,
     * leaving CAMERA missing.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};

    @Test
    public void startsTheFormWithTheFirstRunWarning() {
        // Both form keys are filled first so the test can show which of them the splash screen
        // clears.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        Preferences preferences = Preferences.getInstance(RuntimeEnvironment.getApplication());
        preferences.setString("saved_mediator_number", "123456789");
        preferences.setString("saved_offer", "1234567890");

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

        assertEquals("Version 1.05 (5)", ((TextView) splash.findViewById(R.id.version)).getText().toString());
        int width = splash.getResources().getDisplayMetrics().widthPixels;
        // rectHeight is 0.7 of the display width, truncated; a width of 320 pixels would give 224.
        assertEquals((int) (width * 0.7f), preferences.getInt("rectHeight"));
        assertNull(shadowOf(splash).getLastRequestedPermission());
        assertNull(preferences.getString("saved_offer"));
        assertEquals("123456789", preferences.getString("saved_mediator_number"));

        // Nothing has started before the main looper advances, so the form launch is posted with a
        // delay of up to one second.
        assertNull(shadowOf(splash).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(DataActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // Building the data form from the splash screen's own intent is expected to raise the
        // first-run warning dialog.
        Robolectric.buildActivity(DataActivity.class, next).setup();
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(splash.getString(R.string.data_first_subtitle), shadowOf(warning).getMessage().toString());
    }

    @Test
    public void asksWheneverOnePermissionIsMissing() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS[0], PERMISSIONS[1]);

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        // The request lists all three permissions, not just the missing CAMERA.
        assertEquals(Arrays.asList(PERMISSIONS), Arrays.asList(request.requestedPermissions));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(shadowOf(splash).getNextStartedActivity().getComponent());   // the system's dialog only

        // new int[3] holds three zeros, and 0 is PackageManager.PERMISSION_GRANTED, so this result
        // reports every permission as granted.
        splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[3]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(DataActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }
}
