/*
 * Robolectric test of the FloatingViewManager singleton. Showing a view over InfoActivity attaches
 * it to a window, showing a second view replaces the first, and hideNotification detaches the
 * current one. The listener appends each call to the shared StringBuilder in order. The final
 * string therefore shows that replacing a view fires no close callback, and that only hiding does.
 */
package com.mivevel.framework.utils;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.mivevel.cig.activity.InfoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FloatingViewManagerTest {

    private final StringBuilder calls = new StringBuilder();

    private final FloatingViewManager.FloatingActionListener listener = new FloatingViewManager.FloatingActionListener() {
        @Override
        public void onClose() {
            calls.append("close ");
        }

        @Override
        public void onOpen() {
            calls.append("open ");
        }
    };

    @Test
    public void showsAViewOverTheScreenAndHidesIt() {
        InfoActivity activity = Robolectric.buildActivity(InfoActivity.class).setup().get();
        View first = new TextView(activity), second = new TextView(activity);
        FloatingViewManager manager = FloatingViewManager.getInstance();

        manager.show(activity, first, listener);
        // Idling runs any work that show queued on the paused main looper, so the attach check
        // sees its effect.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(first.isAttachedToWindow());
        manager.show(activity, second, listener);   // takes the place of the first
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(first.isAttachedToWindow());
        assertTrue(second.isAttachedToWindow());

        manager.hideNotification();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(second.isAttachedToWindow());
        assertEquals("open open close ", calls.toString());
    }
}
