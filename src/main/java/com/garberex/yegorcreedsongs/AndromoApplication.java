package com.garberex.yegorcreedsongs;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

public class AndromoApplication extends AirBopApplication {

    /**
     * Set in onCreate and null before the application is created.
     */
    private static Context appContext;
    private static Resources resources;

    /**
     * Returns the global Application context set during startup.
     *
     * @return Application context for app
     */
    public static Context getAppContext() {
        return appContext;
    }

    static void setAnalyticsOptOut(boolean optOut) {
        if (optOut) {
            AnalyticsUtils.disableAnalytics();
        } else {
            // Passes the app context, which is null before onCreate.
            AnalyticsUtils.enableAnalytics(appContext);
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Must run in attachBaseContext, before any class from a secondary dex file is loaded.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        resources = getResources();
        appContext = getApplicationContext();

        AdManager.initialize(this);
    }
}
