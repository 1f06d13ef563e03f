/*
 * Holds the page paths, event names and categories used for tracking, and creates one shared
 * analytics tracker on first use, kept in a static field for later calls.
 */
package com.renrotor.barometer;

import android.content.Context;
import android.os.Build;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

class Analytics {

	static final String GOOGLE_ANALYTICS_ID = "UA-00000000-0";
	/**
	 * Dispatch period in seconds, passed when the session starts.
	 */
	static final int ANALYTICS_DISPATCH_TIME = 30; //seconds

	 static final String ANDROID_VERSION_VAR = "AndroidVersion";
	 static final String DEVICE_MODEL_VAR = "model";
	 static final String VERSION_VAR = "version";

	static final String BAR_PAGE = "/bar";
	static final String CHECKOUT_PAGE = "/checkout";
	static final String ITEM_EDITOR_PAGE = "/itemEditor";
	static final String ORDER_LIST_PAGE = "/orderList";
	static final String STOCK_PAGE = "/stock";
	static final String PREFERENCES_PAGE = "/preferences";
	static final String WIDGET_CONFIGURATION_PAGE = "/widgetConfiguration";

	static final String NEW_ITEM_EVENT = "NewItem";
	static final String EDIT_ITEM_EVENT = "EditItem";
	static final String DELETE_ITEM_EVENT = "DeleteItem";

	static final String ITEM_CATEGORY = "Item";
	
	static final String ORDER_CATEGORY = "Order";
	static final String ORDER_ADD_ITEM_EVENT = "AddItem";
	static final String ORDER_ADD_ITEM_FROM_WIDGET_EVENT = "AddItemFromWidget";
	static final String ORDER_CHECKOUT_EVENT = "FinishOrder";

	private static String VERSION_ID = "1.2";

	private static final boolean DEBUG_ACTIVATED = false;

	private static GoogleAnalyticsTracker _tracker = null;

	/**
	 * Synchronized so that two first calls cannot both start a session. The first call starts the
	 * session and sets custom variables in slots 1 to 3: the platform release, the device, and
	 * VERSION_ID. The first two use scope 1 and the third uses scope 2. Every later call returns
	 * the same tracker.
	 */
	static synchronized GoogleAnalyticsTracker getTracker(Context context) {
		if (_tracker == null) {
			_tracker = GoogleAnalyticsTracker.getInstance();
			_tracker.startNewSession(GOOGLE_ANALYTICS_ID,ANALYTICS_DISPATCH_TIME,context);
			
			//Custom vars
			_tracker.setCustomVar(1,ANDROID_VERSION_VAR, Build.VERSION.RELEASE, 1);
			// Reported as manufacturer and model joined by one space.
			_tracker.setCustomVar(2,DEVICE_MODEL_VAR, Build.MANUFACTURER + " " + Build.MODEL, 1);
			_tracker.setCustomVar(3,VERSION_VAR, VERSION_ID, 2);

		}
		return _tracker;
	}
}
