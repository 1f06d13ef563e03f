/*
 * Shared helpers start activities through Robolectric's full lifecycle, open the app's database,
 * and pump the main looper. Callers close every database returned by db() and addItem. waitUntil
 * is used whenever a result is produced on another thread and posted back to the main thread.
 */
package com.renrotor.barometer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import org.junit.Assert;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.HashSet;
import java.util.function.BooleanSupplier;

/**
 * Test helpers: the app's screens started as Android starts them, and its database.
 */
class Screens {
	static ActivityController<Barometer> launch(Intent intent) {
		// setup() runs the activity through create, start, resume and becomes visible, so tabs and
		// dialogs exist when this returns.
		return Robolectric.buildActivity(Barometer.class, intent).setup();
	}

	/** Starts the app from the launcher on the given tab and returns that tab's activity. */
	static Activity openTab(int tab) {
		Barometer barometer = launch(new Intent(Intent.ACTION_MAIN).putExtra("tabToOpen", tab)).get();
		// Posted work runs here, so the requested tab's activity is current before it is read.
		idle();
		return barometer.getLocalActivityManager().getCurrentActivity();
	}

	static SQLiteDatabase db() {
		// Each call opens a new helper and connection, and the caller owns closing it.
		return new CurrentDatabase(RuntimeEnvironment.getApplication()).getWritableDatabase();
	}

	static long addItem(String name, double price, String... tags) {
		Item item = new Item();
		item.setName(name);
		item.setPrice(price);
		// Tags go into a set, so repeated tags are stored once.
		item.setTags(new HashSet<String>(Arrays.asList(tags)));
		SQLiteDatabase db = db();
		long id = ItemManager.createItem(db, item);
		db.close();
		return id;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, for work done on other threads. */
	static void waitUntil(BooleanSupplier condition) {
		// The condition is checked before each round, so a condition that already holds returns at
		// once. Otherwise it allows 500 rounds of idle plus a 10 ms sleep, about five seconds in
		// all.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		// A final check after the last round decides between returning and failing.
		if (!condition.getAsBoolean()) {
			throw new AssertionError("timed out");
		}
	}

	/** A cursor the activity still manages is requeried when it restarts, so none may be closed. */
	static void assertManagedCursorsOpen(Activity activity) {
		for (Cursor c : shadowOf(activity).getManagedCursors()) {
			Assert.assertFalse(c.isClosed());
		}
	}
}
