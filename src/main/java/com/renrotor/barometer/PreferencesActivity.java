/*
 * Shows the preference screen from XML and listens for changes while the activity lives. A change
 * to realtime_mode or order_method recomputes item positions in the current database for the
 * chosen sort order, then sends the PREFERENCES_UPDATED broadcast. Receiver passes that broadcast
 * on to a Listener.
 */
package com.renrotor.barometer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceActivity;

public class PreferencesActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	static final int ORDERBY_LASTSOLDDATE = 0;
	static final int ORDERBY_ALPHABETHICAL = 1;
	static final int ORDERBY_MAXSELLED = 2;
	/**
	 * The default is kept as a string because order_method is stored as a string and parsed with
	 * Integer.parseInt.
	 */
	static final String ORDERBY_DEFAULT = ""+ORDERBY_LASTSOLDDATE;
    static final boolean RT_ON = true;
    static final boolean RT_OFF = false;
    static final String PREFERENCES_UPDATED = "com.renrotor.barometer.PREFERENCES_UPDATED";
	
	public static int orderBy = ORDERBY_ALPHABETHICAL;

    interface Listener {
        public void onPreferencesUpdated();
    }

    /**
     * Every intent received is forwarded to the listener without checking its action, so the
     * filter used at registration decides what arrives.
     */
    static class Receiver extends BroadcastReceiver {
        Listener _listener;

        Receiver(Listener listener) {
            _listener = listener;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            _listener.onPreferencesUpdated();
        }
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.barometer_preferences);
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        Analytics.getTracker(this).trackPageView(Analytics.PREFERENCES_PAGE);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// This removal pairs with the registration in onCreate, so no callbacks reach the activity
		// after it is destroyed.
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key.equals("realtime_mode") || key.equals("order_method")) {
            CurrentDatabase currentDb = new CurrentDatabase(this);
            SQLiteDatabase db = currentDb.getWritableDatabase();
            // A non-numeric stored value would make parseInt throw NumberFormatException.
            int sortBy = Integer.parseInt(sharedPreferences.getString("order_method", ORDERBY_DEFAULT));
            ItemManager.updateTemporalPosition(db, sortBy);
            db.close();
            currentDb.close();
            // The broadcast goes out only after the positions are written and the database is
            // closed.
            Intent intent = new Intent(PREFERENCES_UPDATED);
            sendBroadcast(intent);
        }
	}

}
