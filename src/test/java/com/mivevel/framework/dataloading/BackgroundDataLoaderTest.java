/*
 * Tests BackgroundDataLoader with a Loader whose background work blocks on a latch, so each test
 * decides when a load ends. It checks three things. Work runs off the main thread, and results or
 * errors reach listeners on the main thread. A later loader with the same id takes over a running
 * or finished load instead of loading again. DataLoaderController starts, restores, refreshes,
 * pauses and destroys its loaders.
 */
package com.mivevel.framework.dataloading;

import android.os.Bundle;
import android.os.Looper;

import com.mivevel.framework.controllers.DataLoaderController;
import com.mivevel.framework.utils.DataUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import static com.mivevel.cig.TestUtils.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BackgroundDataLoaderTest {

    /** Waits for its gate, then returns its result or throws its error. */
    public static class Loader extends BackgroundDataLoader {
        /**
         * Public so BaseScreensTest can release loaders it built closed; a loader built open has
         * the latch at zero already.
         */
        public final CountDownLatch gate = new CountDownLatch(1);
        /**
         * Counts real loadInBackground calls, so a loader that was handed another's load shows 0.
         */
        final AtomicInteger loads = new AtomicInteger();
        /**
         * Volatile because the worker thread writes it while the test thread polls it.
         */
        volatile Thread thread;
        Object result = "data";
        Exception error;

        public Loader(String id, boolean open) {
            super(id);
            // open lets the load run straight through without waiting for the test.
            if (open) gate.countDown();
        }

        @Override
        public Object loadInBackground() throws Throwable {
            loads.incrementAndGet();
            thread = Thread.currentThread();
            // This blocks the worker thread, not the main one, so the test can keep idling the
            // looper while a load is held.
            gate.await();
            // A set error takes precedence over result and is what onLoadFailed receives.
            if (error != null) throw error;
            return result;
        }
    }

    /**
     * Records the delivered value or error and the thread that delivered it, so tests can check
     * delivery happens on the main thread.
     */
    static class Listener implements OnLoadListener {
        Object result;
        Throwable error;
        Thread thread;

        @Override
        public void onLoadSuccess(Object result) {
            this.result = result;
            thread = Thread.currentThread();
        }

        @Override
        public void onLoadFailed(Throwable error) {
            this.error = error;
            thread = Thread.currentThread();
        }
    }

    @Test
    public void loadsOffTheMainThreadAndReportsOnIt() throws Exception {
        Loader loader = new Loader("ok", true);
        Listener listener = new Listener();
        loader.addOnLoadListener(listener);
        // startLoading returns true when it begins a load; once the loader is loaded, a second
        // call returns false.
        assertTrue(loader.startLoading());
        idleUntil(() -> listener.result != null);
        assertEquals("data", listener.result);
        assertSame(Looper.getMainLooper().getThread(), listener.thread);
        assertNotSame(Looper.getMainLooper().getThread(), loader.thread);
        assertTrue(loader.isLoaded());
        assertFalse(loader.startLoading());   // loaded: nothing more to do

        Loader failing = new Loader("failing", true);
        failing.error = new Exception("down");
        Listener failed = new Listener();
        failing.addOnLoadListener(failed);
        // load() is used instead of startLoading; the failure still arrives through the listener
        // and leaves the loader not loaded.
        failing.load();
        idleUntil(() -> failed.error != null);
        assertSame(failing.error, failed.error);
        assertFalse(failing.isLoaded());
    }

    @Test
    public void aLoaderWithTheSameIdPicksUpARunningOrFinishedLoad() throws Exception {
        Loader first = new Loader("shared", false);
        // first is closed, so its load keeps running until its gate opens.
        first.startLoading();
        idleUntil(() -> first.thread != null);
        // Suspending first keeps its running load available to the next loader with the same id;
        // that is why second is answered with zero loads of its own.
        first.suspendUntilNextLoader();
        Loader second = new Loader("shared", true);
        Listener listener = new Listener();
        second.addOnLoadListener(listener);
        second.startLoading();                 // the first one's load is still running
        // Opening the first gate finishes the shared load, and its result reaches second's
        // listener.
        first.gate.countDown();
        idleUntil(() -> listener.result != null);
        assertEquals(0, second.loads.get());

        Loader third = new Loader("done", false);
        third.startLoading();
        idleUntil(() -> third.thread != null);
        // third is suspended while its load is still blocked. join then waits for the worker to
        // end, so the load is finished before fourth asks for it.
        third.suspendUntilNextLoader();
        third.gate.countDown();
        third.thread.join();
        Loader fourth = new Loader("done", true);
        Listener late = new Listener();
        fourth.addOnLoadListener(late);
        fourth.startLoading();                 // the finished load is handed over
        idleUntil(() -> late.result != null);
        assertEquals(0, fourth.loads.get());
    }

    @Test
    public void controllerStartsRestoresRefreshesAndStopsItsLoaders() throws Exception {
        final Loader loader = new Loader("screen", true);
        final Listener listener = new Listener();
        DataLoaderController controller = new DataLoaderController() {
            @Override
            public void registerLoaders() {
                registerLoader(loader, listener);
            }
        };
        // onResume alone registers the loader and starts it; no other call is needed for the
        // listener to hear the result.
        controller.onResume();
        idleUntil(() -> listener.result != null);
        Bundle state = new Bundle();
        // The saved state is what lets a later loader with the same id, screen, count as loaded
        // below without running.
        controller.onSaveInstanceState(state);

        // recreated from its state, a loaded loader does not load again
        final Loader restored = new Loader("screen", true);
        DataLoaderController recreated = new DataLoaderController() {
            @Override
            public void registerLoaders() {
                registerLoader(restored, new Listener());
            }
        };
        // State is restored before onResume, matching the activity order, so the restored loader
        // is already marked loaded when loaders start.
        recreated.onRestoreInstanceState(state);
        recreated.onResume();
        assertTrue(restored.isLoaded());
        assertEquals(0, restored.loads.get());

        // a refresh makes it load again, and its listener hears the new data
        controller.onPause();
        // Clearing the field makes idleUntil wait for the new delivery rather than stop at the old
        // one.
        listener.result = null;
        loader.result = "fresh";
        // refreshLoader marks id screen as stale. The next onResume loads it again even though it
        // was loaded, and clears the mark.
        DataUtils.refreshLoader("screen");
        controller.onResume();
        idleUntil(() -> listener.result != null);
        assertEquals("fresh", listener.result);
        assertFalse(DataUtils.isRefreshNeeded("screen"));

        // on pause the listener is dropped; on destroy a named loader is suspended and an unnamed
        // one interrupted
        final Loader named = new Loader("named", false);
        final Loader unnamed = new Loader(null, false);
        final Listener dropped = new Listener();
        DataLoaderController closing = new DataLoaderController() {
            @Override
            public void registerLoaders() {
                registerLoader(named, dropped);
                registerLoader(unnamed, dropped);
            }
        };
        closing.onResume();
        idleUntil(() -> named.thread != null && unnamed.thread != null);
        // Pause runs before destroy, as in an activity; after the pause, the dropped listener
        // never hears from either loader.
        closing.onPause();
        closing.onDestroy();
        named.gate.countDown();
        unnamed.gate.countDown();
        // The unnamed loader is interrupted and the named one is not. The named load keeps
        // running, so next, with the same id, takes it over with zero loads.
        assertTrue(unnamed.isInterrupted());
        assertFalse(named.isInterrupted());
        Loader next = new Loader("named", true);
        Listener heard = new Listener();
        next.addOnLoadListener(heard);
        next.startLoading();
        idleUntil(() -> heard.result != null);
        assertEquals(0, next.loads.get());
        assertNull(dropped.result);
    }
}
