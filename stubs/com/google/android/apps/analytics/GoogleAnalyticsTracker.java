// Stand-in for the analytics SDK, which no registry serves: it sends nothing and writes each
// page view and event to the Android log.
package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

public class GoogleAnalyticsTracker {
	static final String TAG = "GoogleAnalyticsTracker";
	private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();

	public static GoogleAnalyticsTracker getInstance() {
		return INSTANCE;
	}

	public void startNewSession(String accountId, int dispatchPeriod, Context context) {
		Log.i(TAG, "session " + accountId);
	}

	/**
	 * Returns true for any arguments, where the real tracker returns false when a variable is not
	 * set.
	 */
	public boolean setCustomVar(int index, String name, String value, int scope) {
		Log.i(TAG, "var " + index + " " + name + "=" + value);
		return true;
	}

	public void trackPageView(String page) {
		Log.i(TAG, "page view " + page);
	}

	public void trackEvent(String category, String action, String label, int value) {
		Log.i(TAG, "event " + category + "/" + action + "/" + label + "/" + value);
	}

	public void stopSession() {
		Log.i(TAG, "session stopped");
	}
}
