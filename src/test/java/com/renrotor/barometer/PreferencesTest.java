/*
 * Checks that changing the order_method preference reorders the bar grid and rewrites each item's
 * temporal position. The main screen is paused, the ListPreference value is set, and the screen is
 * resumed, which mirrors leaving the app for the settings screen and coming back.
 */
package com.renrotor.barometer;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.preference.ListPreference;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

	@Test
	public void changingTheOrderMethodReordersTheBarGrid() {
		long apple = Screens.addItem("Apple juice", 2);
		long beer = Screens.addItem("Beer", 3);
		SQLiteDatabase db = Screens.db();
		// Only beer has an order entry. Under the default method beer comes first, even though
		// apple juice was added first.
		OrderManager.createOrder(db, beer, 1);
		db.close();
		ActivityController<Barometer> app = Screens.launch(new Intent(Intent.ACTION_MAIN));
		BarActivity bar = (BarActivity) app.get().getLocalActivityManager().getCurrentActivity();
		GridView grid = BarTest.grid(bar);
		assertEquals("Beer", BarTest.nameAt(grid, 0));

		// Pausing before the change and resuming after it makes the bar tab re-read the preference
		// and rebuild the grid.
		app.pause();
		PreferencesActivity preferences = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
		((ListPreference) preferences.findPreference("order_method")).setValue("1");
		app.resume();
		assertEquals("Apple juice", BarTest.nameAt(grid, 0));
		db = Screens.db();
		// Under method "1" the stored positions become apple 1 and beer 0, and the grid shows
		// apple juice first.
		assertEquals(1, ItemManager.getItem(db, apple).getTemporalPosition());
		assertEquals(0, ItemManager.getItem(db, beer).getTemporalPosition());
		db.close();

		// back to the last sold first: positions are recomputed, so the beer comes first again
		app.pause();
		((ListPreference) preferences.findPreference("order_method")).setValue("0");
		app.resume();
		assertEquals("Beer", BarTest.nameAt(grid, 0));
	}
}
