package com.syvavex.base;

import android.app.Application;

import com.sebbia.utils.Log;

/**
 * The application object, reachable from code that has no context.
 */
public class BaseApplication extends Application {
    private static BaseApplication instance;

    public static BaseApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public boolean isLogEnabled() {
        return Log.LOG_ENABLED;
    }
}
