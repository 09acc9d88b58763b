/*
 * Keeps the running Application in a static field so that code holding no Context can reach it,
 * its display density and its font scale.
 */
package com.valvatix.valvatix;

import android.app.Application;
import android.content.Context;

/**
 * The application object. Measurement items read their sizes from it when their class loads, so it
 * must be created before any frame arrives (the manifest names it).
 */
public class MyApplication extends Application {
    private static MyApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        // This is set here and never cleared, so every static getter returns this one object;
        // before onCreate runs, instance is null and getDensity or getFontScale would throw.
        instance = this;
    }

    public static MyApplication getInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance;
    }

    public static float getDensity() {
        return instance.getResources().getDisplayMetrics().density;
    }

    public static float getFontScale() {
        return instance.getResources().getConfiguration().fontScale;
    }
}
