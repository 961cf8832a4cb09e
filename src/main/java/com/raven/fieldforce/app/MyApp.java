package com.raven.fieldforce.app;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The application, named in the manifest. It keeps the application context for the classes that
 * have none of their own, such as PreferenceStore.
 */
public class MyApp extends Application {

    private static MyApp instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    /**
     * Set in onCreate, which runs before any activity, service or receiver of the app.
     */
    public static Context getContext() {
        return instance;
    }

    /**
     * The versionCode of the installed package. It is 0 when the package lookup fails, as in
     * MyFbMessagingService.
     */
    public static long getVersionCode() {
        Context context = getContext();
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}
