/*
 * Keeps a static reference to the foreground activity, updated by lifecycle callbacks registered
 * when the application is created, and offers a hook that runs code on the app's first launch.
 */
package org.selmevia.mobile.thematrix;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

public class MxApplication extends Application {


    @Override
    public void onCreate() {
        super.onCreate();

        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                currentActivity = activity;
            }

            @Override
            public void onActivityStarted(Activity activity) {
                currentActivity = activity;
            }

            @Override
            public void onActivityResumed(Activity activity) {
                currentActivity = activity;
            }

            @Override
            public void onActivityPaused(Activity activity) {
                // Pausing clears the reference, so getActivityContext returns null from onPause
                // until the next created, started or resumed activity sets it again.
                currentActivity = null;
            }

            @Override
            public void onActivityStopped(Activity activity) {

            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }
        });
    }

    private static Activity currentActivity;

    public static Context getActivityContext() {
        return currentActivity;
    }

    /**
     * Requires a tracked activity; while currentActivity is null this dereference throws a
     * NullPointerException.
     */
    public static Context getAppContext(){ return currentActivity.getApplicationContext();}


    public static void onFirstLaunched(Context context,Runnable func){
        //run this in the onCreate Activity
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = prefs.edit();

        // A missing key defaults to true, meaning not yet run. commit writes false synchronously
        // before func runs, so func runs once for the stored preferences even if it throws.
        boolean hasRun = prefs.getBoolean("runonce", true);
        if( hasRun ) {
            edit.putBoolean("runonce", false).commit();
            func.run();

        }
    }


}
