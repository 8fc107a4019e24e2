/*
 * Tests ModelLoader through NameLoader, which builds a string from its params and counts calls in
 * a shared counter. It checks that two listeners with the same params are answered on the main
 * thread. A later load is served from the cache until the application clears its caches, and
 * clearing one entry rewrites the cache file. It also checks that a listener may start a new load
 * from its callback and that a thrown error reaches onModelLoadFailed.
 */
package com.mivevel.framework.model;

import android.content.Context;
import android.os.Looper;

import com.mivevel.framework.BaseApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.Serializable;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import static com.mivevel.cig.TestUtils.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class ModelLoaderTest {

    /**
     * Static because every NameLoader shares it; tests that count calls reset it first.
     */
    static final AtomicInteger calls = new AtomicInteger();

    /** Answers "model of PARAMS" and counts its calls; "broken" fails. */
    public static class NameLoader extends ModelLoader<String, String> {
        public NameLoader(String params) {
            super(params);
        }

        @Override
        protected String getAsync(Context ctx, String params) throws Throwable {
            calls.incrementAndGet();
            // broken is the one params value that makes getAsync throw.
            if (params.equals("broken")) throw new IllegalStateException("no model");
            return "model of " + params;
        }
    }

    static class Listener implements OnModelLoadListener<String> {
        String model;
        Throwable error;
        Thread thread;

        @Override
        public void onModelLoaded(String model) {
            this.model = model;
            thread = Thread.currentThread();
        }

        @Override
        public void onModelLoadFailed(Throwable e) {
            error = e;
        }
    }

    @Test
    public void loadsForEveryListenerThenFromTheCacheUntilCleared() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Reset because the counter outlives each test.
        calls.set(0);
        Listener first = new Listener(), second = new Listener();
        new NameLoader("a").loadModels(context, true, first);
        new NameLoader("a").loadModels(context, true, second);
        idleUntil(() -> first.model != null && second.model != null);
        assertEquals("model of a", first.model);
        assertEquals("model of a", second.model);
        assertSame(Looper.getMainLooper().getThread(), first.thread);
        // The count after the first two loads is recorded rather than asserted, and later checks
        // are relative to it.
        int loaded = calls.get();

        Listener cached = new Listener();
        new NameLoader("a").loadModels(context, true, cached);
        idleUntil(() -> cached.model != null);
        // No new call was made, so the model came from the cache.
        assertEquals(loaded, calls.get());

        ((BaseApplication) context).clearModelCaches();
        Listener fresh = new Listener();
        new NameLoader("a").loadModels(context, true, fresh);
        idleUntil(() -> fresh.model != null);
        assertEquals(loaded + 1, calls.get());

        // a model that only the cache file holds is removed from the file
        SimpleModelCache cache = SimpleModelCache.getInstance(NameLoader.class.getName());
        HashMap<Serializable, Serializable> saved = new HashMap<>();
        saved.put("b", "model of b");
        saved.put("c", "model of c");
        // Writes a cache file holding b and c, named after the loader class plus .mfc. It uses the
        // cache's own serializer so the stored format matches.
        Files.write(new File(context.getCacheDir(), NameLoader.class.getName() + ".mfc").toPath(), cache.serializeObject(saved));
        // Clearing through loader b removes only b's entry; c is still read back from the file.
        new NameLoader("b").clearModelCache(context);
        assertNull(cache.get(context, "b"));
        assertEquals("model of c", cache.get(context, "c"));
    }

    @Test
    public void aListenerMayLoadAgainFromItsCallback() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        NameLoader loader = new NameLoader("again");
        Listener second = new Listener();
        // The second loadModels runs on the same loader from inside the first callback, and the
        // second listener must still be answered.
        loader.loadModels(context, false, new Listener() {
            @Override
            public void onModelLoaded(String model) {
                loader.loadModels(context, false, second);
            }
        });
        idleUntil(() -> second.model != null);
        assertEquals("model of again", second.model);
    }

    @Test
    public void aFailureReachesTheListener() throws Exception {
        Listener listener = new Listener();
        new NameLoader("broken").loadModels(RuntimeEnvironment.getApplication(), true, listener);
        idleUntil(() -> listener.error != null);
        // The listener receives the exception thrown in getAsync, with its message intact.
        assertEquals("no model", listener.error.getMessage());
    }
}
