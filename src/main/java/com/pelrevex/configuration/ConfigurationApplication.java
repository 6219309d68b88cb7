/*
 * Keeps a static reference to the running Application, set in onCreate, so getApplication returns
 * null before that call.
 */
package com.pelrevex.configuration;

import android.app.Application;

public class ConfigurationApplication extends Application {

    private static ConfigurationApplication instance = null;

    public static ConfigurationApplication getApplication() {
        return instance;
    }

    @Override
    public void onCreate() {
        instance = this;

        super.onCreate();
    }
}
