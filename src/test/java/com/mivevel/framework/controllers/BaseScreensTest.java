/*
 * Exercises BaseActivity and BaseFragment through two small subclasses. Each subclass sets a
 * layout, declares view fields whose names match view ids and registers one gated Loader. The
 * tests check view binding, toolbar titles, merging of navigation extras, dropping of launches
 * while paused, interrupting loaders when the network is lost, and tracking fragments and stopping
 * them with their screen.
 */
package com.mivevel.framework.controllers;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.widget.Button;
import android.widget.ImageView;

import com.mivevel.cig.R;
import com.mivevel.cig.activity.DataActivity;
import com.mivevel.framework.dataloading.BackgroundDataLoaderTest.Loader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static com.mivevel.cig.TestUtils.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BaseScreensTest {

    public static class Screen extends BaseActivity {
        Button bContinue;
        /**
         * Built closed, so its load blocks on the gate until a test counts it down. The null id
         * makes it an unnamed loader, which destroy interrupts rather than suspends.
         */
        final Loader loader = new Loader(null, false);

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // The layout and title are set before super.onCreate, because the test expects both to
            // be in effect once setup finishes.
            mLayoutResId = R.layout.activity_info;
            setToolbarTitle("Before");
            super.onCreate(savedInstanceState);
        }

        @Override
        public void registerLoaders() {
            // The null listener means only the loader's own state is checked, never a delivered
            // result.
            registerLoader(loader, null);
        }
    }

    public static class Part extends BaseFragment {
        ImageView img1;
        final Loader loader = new Loader(null, false);

        public Part() {
            // A fragment's layout is set in its constructor, before the fragment is added and its
            // view created.
            mLayoutResId = R.layout.view_picture_line;
        }

        @Override
        public void registerLoaders() {
            registerLoader(loader, null);
        }
    }

    @Test
    public void screenBindsItsViewsAndTitlesItsToolbar() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Screen.class).putExtra("from", "launch");
        ActivityController<Screen> controller = Robolectric.buildActivity(Screen.class, intent).setup();
        Screen screen = controller.get();
        assertEquals(R.id.bContinue, screen.bContinue.getId());
        assertEquals(screen.findViewById(R.id.toolbar), screen.toolbar);
        assertEquals("Before", screen.getSupportActionBar().getTitle());
        screen.setToolbarTitle("After");
        assertEquals("After", screen.getSupportActionBar().getTitle());

        // extras from new intents and results join those of the launch
        controller.newIntent(new Intent().putExtra("from", "intent").putExtra("page", 2));
        screen.onActivityResult(1, 0, new Intent().putExtra("result", true));
        Bundle extras = screen.getSavedNavigationExtras();
        assertEquals("intent", extras.getString("from"));
        assertEquals(2, extras.getInt("page"));
        assertTrue(extras.getBoolean("result"));

        // launches between pause and resume are dropped
        controller.pause();
        screen.startActivity(new Intent(screen, DataActivity.class));
        assertNull(shadowOf(screen).getNextStartedActivity());
        controller.resume();
        screen.startActivity(new Intent(screen, DataActivity.class));
        assertNotNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void losingTheNetworkInterruptsTheLoaders() throws Exception {
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        assertTrue(screen.loader.isLoading());
        ConnectivityManager connectivity = (ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the following connectivity broadcast read as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        screen.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The loader must be interrupted while still blocked on its gate; counting the gate down
        // afterwards lets its worker thread end instead of waiting forever.
        idleUntil(() -> screen.loader.isInterrupted());
        screen.loader.gate.countDown();
    }

    @Test
    public void fragmentBindsItsViewsAndIsStoppedWithItsScreen() {
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        Part part = new Part();
        // commitNow adds the fragment synchronously, so its views are bound and its loader
        // registered before the asserts run.
        screen.getFragmentManager().beginTransaction().add(android.R.id.content, part).commitNow();
        assertEquals(R.id.img1, part.img1.getId());
        assertTrue(screen.mAttachedFragments.contains(part));
        assertTrue(part.loader.isLoading());

        // Finishing the screen interrupts both the screen's own loader and that of its attached
        // fragment.
        screen.finish();
        assertTrue(part.loader.isInterrupted());
        assertTrue(screen.loader.isInterrupted());
        screen.getFragmentManager().beginTransaction().remove(part).commitNow();
        assertFalse(screen.mAttachedFragments.contains(part));
        // Opening both gates and idling the looper lets the blocked threads end and any posted
        // callbacks run before the next test.
        part.loader.gate.countDown();
        screen.loader.gate.countDown();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
