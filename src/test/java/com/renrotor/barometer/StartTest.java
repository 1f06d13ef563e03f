/*
 * Launches the main activity the way Android does and checks the first screen. It verifies the tab
 * titles and bar grid contents, the changelog dialog, the ad and tracker log lines, and tab
 * selection through the tabToOpen extra. It also checks that an existing order's notification is
 * posted again. Log checks read Robolectric's ShadowLog, so they depend on the app logging exact
 * messages under those tags.
 */
package com.renrotor.barometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.widget.GridView;
import android.widget.TabWidget;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: launches Barometer from the launcher intent, as Android does, and prints what the
 * first screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	static boolean logged(String tag, String text) {
		// Matches a whole message exactly; any log entry under the tag with that text counts.
		return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.equals(text));
	}

	@Test
	public void launcherOpensTheThreeTabs() {
		// One item is added so the bar grid has something to list.
		Screens.addItem("Beer", 2);
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		Barometer barometer = Screens.launch(launch).get();
		TabWidget tabs = barometer.getTabWidget();
		StringBuilder screen = new StringBuilder("Tabs:");
		for (int i = 0; i < tabs.getTabCount(); i++) {
			// Each tab indicator's title view holds the text shown to the user.
			screen.append(' ').append(((TextView) tabs.getChildTabViewAt(i).findViewById(android.R.id.title)).getText());
		}
		BarActivity bar = (BarActivity) barometer.getLocalActivityManager().getCurrentActivity();
		GridView grid = (GridView) bar.findViewById(R.id.BarGrid);
		screen.append("\nBar tab lists:");
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			screen.append(' ').append(BarTest.nameAt(grid, i));
		}
		System.out.println(screen);
		assertEquals("Tabs: Bar Order Stock\nBar tab lists: Beer", screen.toString());
		// On the first launch with this state, the changelog dialog is the latest one shown.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ChangelogDialog);
		assertTrue(logged("AdView", "ad requested, none shown"));
	}

	@Test
	public void pageViewsAndEventsGoToTheTracker() {
		Screens.addItem("Beer", 2);
		Barometer barometer = Screens.launch(new Intent(Intent.ACTION_MAIN)).get();
		assertTrue(logged("GoogleAnalyticsTracker", "page view /bar"));
		BarActivity bar = (BarActivity) barometer.getLocalActivityManager().getCurrentActivity();
		GridView grid = BarTest.grid(bar);
		// Calling the long-click listener directly on the first cell adds that item to the order.
		// The tracker then logs the matching event.
		grid.getOnItemLongClickListener().onItemLongClick(grid, BarTest.cell(grid, 0), 0, grid.getAdapter().getItemId(0));
		assertTrue(logged("GoogleAnalyticsTracker", "event Order/AddItem//1"));
		// Switching to the order tab logs two page views, one for the order list and one for
		// checkout.
		barometer.getTabHost().setCurrentTab(Barometer.ORDER_TAB_POSITION);
		assertTrue(logged("GoogleAnalyticsTracker", "page view /orderList"));
		assertTrue(logged("GoogleAnalyticsTracker", "page view /checkout"));
	}

	@Test
	public void tabToOpenPicksTheTabAlsoOnNewIntentAndChangelogShowsOnce() {
		Barometer barometer = Screens.launch(new Intent(Intent.ACTION_MAIN).putExtra("tabToOpen", Barometer.STOCK_TAB_POSITION)).get();
		assertTrue(barometer.getLocalActivityManager().getCurrentActivity() instanceof StockActivity);
		// The running activity must switch tabs when a new intent arrives, not only at launch.
		barometer.onNewIntent(new Intent().putExtra("tabToOpen", Barometer.ORDER_TAB_POSITION));
		assertTrue(barometer.getLocalActivityManager().getCurrentActivity() instanceof OrderCheckoutActivity);
		// The dialog record is cleared so the second launch is judged only by what it shows
		// itself. Since the first launch already showed the changelog, no dialog is expected.
		ShadowDialog.reset();
		Screens.launch(new Intent(Intent.ACTION_MAIN));
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void anExistingOrderRepostsItsNotification() {
		long beer = Screens.addItem("Beer", 2);
		SQLiteDatabase db = Screens.db();
		OrderManager.createOrder(db, beer, 2);
		db.close();
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// Notifications are cancelled first so the one found afterwards must have been posted by
		// the launch.
		nm.cancelAll();
		Screens.launch(new Intent(Intent.ACTION_MAIN));
		assertNotNull(shadowOf(nm).getNotification(OrderManager.ORDER_NOTIFICATION));
	}
}
