/*
 * Keeps a static handle to the running application and a list of distinct model loader classes.
 * Cache clearing later builds one instance per stored class and asks each one to clear its caches.
 */
package com.mivevel.framework;

import android.app.Application;
import android.support.annotation.NonNull;

import com.mivevel.framework.model.ModelLoader;

import java.util.ArrayList;

public class BaseApplication extends Application {
    public static BaseApplication app;
    private ArrayList<Class<?>> mModelLoaderClasses = new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        app = this;
    }

    public void addModelLoaderClass(@NonNull ModelLoader loader) {
        Class<?> clazz = loader.getClass();
        // Only the class is kept, so two loaders of the same class count once.
        if (!mModelLoaderClasses.contains(clazz)) mModelLoaderClasses.add(clazz);
    }

    public void clearModelCaches() {
        for (Class<?> clazz : mModelLoaderClasses) {
            try {
                ((ModelLoader) clazz.getConstructor(String.class).newInstance((Object) null)).clearModelCaches(this);
            } catch (Throwable ex) { ex.printStackTrace();
            }
        }
    }
}
