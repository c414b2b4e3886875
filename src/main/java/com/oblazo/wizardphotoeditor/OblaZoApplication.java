package com.oblazo.wizardphotoeditor;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class OblaZoApplication extends Application
{
    /**
     * Assigned in onCreate, so getAppContext returns null until the application has been created.
     */
    private static Context context;
    private static FirebaseAnalytics mFirebaseAnalytics;

    public static Context getAppContext() {
        return OblaZoApplication.context;
    }

    @Override
    protected void attachBaseContext(Context base)
    {
        super.attachBaseContext(base);
    }

    /**
     * Depends on mFirebaseAnalytics, which is assigned only in onCreate. Every call is logged
     * under the one event name "oblazo_event", with the four values as parameters.
     */
    public void logEvent(String category, String action, String label, long value)
    {
        Bundle bundle = new Bundle();
        bundle.putString("category", category);
        bundle.putString("action", action);
        bundle.putString("label", label);
        bundle.putLong("value", value);
        mFirebaseAnalytics.logEvent("oblazo_event", bundle);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        OblaZoApplication.context = getApplicationContext();

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
    }
}
