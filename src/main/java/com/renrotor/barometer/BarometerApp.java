/*
 * Stores the application context in a static field when the app starts, so code without a Context
 * can reach it through getContext, and ends the analytics session when the app terminates.
 */
package com.renrotor.barometer;

import android.app.Application;
import android.content.Context;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

public class BarometerApp extends Application {

    private static Context _context = null;	

    @Override
    public void onCreate() {
        super.onCreate();
        _context = getApplicationContext();
    }

    static Context getContext() {
       // Null until onCreate has run.
       return _context;
    }
    
    @Override
    public void onTerminate() {
    	super.onTerminate();
		GoogleAnalyticsTracker tracker = Analytics.getTracker(_context);
		tracker.stopSession();
    }
}
