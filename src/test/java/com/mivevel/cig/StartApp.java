/*
 * Walks the app from its launch intent for up to five simulated seconds under Robolectric. Each
 * step builds the screen that was started, answers its latest permission request with a grant, and
 * idles the main looper for one second.
 */
package com.mivevel.cig;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app as a phone would: the launcher screen starts, the system grants what it asks for,
 * time passes, and each screen the app opens comes to the front. Prints the screen in front.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        String app = RuntimeEnvironment.getApplication().getPackageName();
        Intent next = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(app);
        Activity front = null;
        ShadowActivity.PermissionsRequest answered = null;
        // Five steps of one second each; a screen reached only after longer waits is never built.
        for (int second = 0; second < 5; second++) {
            if (next != null && next.getComponent() != null) {
                // The activity is built with the intent that started it, so getIntent returns that
                // intent's extras.
                front = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
                CharSequence title = ((AppCompatActivity) front).getSupportActionBar() != null
                        ? ((AppCompatActivity) front).getSupportActionBar().getTitle() : front.getTitle();
                System.out.println("Screen in front: " + front.getClass().getSimpleName() + ", title: " + title);
            }
            ShadowActivity.PermissionsRequest request = shadowOf(front).getLastRequestedPermission();
            // Each request is answered once; answered remembers the last one handled.
            if (request != null && request != answered) {
                answered = request;
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
                // A zero-filled results array reports every permission as granted, since
                // PERMISSION_GRANTED is 0.
                front.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[request.requestedPermissions.length]);
            }
            // Runs the tasks posted for the next second of looper time, such as delayed screen
            // changes.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // Null when nothing new was started, which keeps the current screen in front for the
            // next step.
            next = shadowOf(front).getNextStartedActivity();
        }
    }
}
