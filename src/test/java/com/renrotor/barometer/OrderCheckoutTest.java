/*
 * Robolectric tests of the checkout tab: the current order grouped by item with its totals, the
 * buttons on each entry and on each item, finishing the order, and the ongoing notification. Each
 * test seeds orders through OrderManager on a handle it closes, then opens the order tab through
 * Screens. It checks either views built from the expandable list's adapter or rows read straight
 * from CURRENT_ORDER, through orderOf. The cobweb image and the "no items" text are expected only
 * when the order is empty.
 */
package com.renrotor.barometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class OrderCheckoutTest {

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	static View group(ExpandableListView list, int group) {
		// Builds a new, expanded group view from the adapter, so it shows the current data.
		return list.getExpandableListAdapter().getGroupView(group, true, null, list);
	}

	static View child(ExpandableListView list, int group, int child) {
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		// Passes isLastChild as the list would, so the child view is built as it would appear at
		// its real position.
		return adapter.getChildView(group, child, child == adapter.getChildrenCount(group) - 1, null, list);
	}

	static ExpandableListView list(OrderCheckoutActivity checkout) {
		return (ExpandableListView) checkout.findViewById(R.id.list);
	}

	/** Units per order entry of the item, newest first, and its units sold. */
	static String orderOf(long itemId) {
		SQLiteDatabase db = Screens.db();
		StringBuilder sb = new StringBuilder();
		// Positions grow with each new entry, so DESC lists the newest entry first.
		Cursor c = db.rawQuery("SELECT units FROM CURRENT_ORDER WHERE item_id=? ORDER BY position DESC", new String[] { String.valueOf(itemId) });
		while (c.moveToNext()) {
			sb.append(c.getInt(0)).append(' ');
		}
		c.close();
		sb.append("sold ").append(ItemManager.getItem(db, itemId).getUnitsSold());
		db.close();
		return sb.toString();
	}

	/**
	 * Beer is ordered 2 and then 1 with wine's 1 in between, so beer's group holds two entries
	 * totalling 3 units.
	 */
	static long[] beerTwiceAndWine() {
		long beer = Screens.addItem("Beer", 1.5);
		long wine = Screens.addItem("Wine", 3);
		SQLiteDatabase db = Screens.db();
		OrderManager.createOrder(db, beer, 2);
		OrderManager.createOrder(db, wine, 1);
		OrderManager.createOrder(db, beer, 1);
		db.close();
		return new long[] { beer, wine };
	}

	@Test
	public void checkoutShowsGroupsChildrenAndTotals() {
		beerTwiceAndWine();
		OrderCheckoutActivity checkout = (OrderCheckoutActivity) Screens.openTab(Barometer.ORDER_TAB_POSITION);
		ExpandableListView list = list(checkout);
		assertEquals(2, list.getExpandableListAdapter().getGroupCount());
		View beer = group(list, 0);
		assertEquals("Beer", text(beer, R.id.checkout_group_name));
		// 3 units × $1.50 = $4.50.
		assertEquals("3 x $1.50 = $4.50", text(beer, R.id.checkout_group_price));
		assertEquals(2, list.getExpandableListAdapter().getChildrenCount(0));
		// Child 0 is the newest beer entry (1 unit); child 1 is the older 2-unit entry.
		assertTrue(text(child(list, 0, 0), R.id.checkout_child_date_and_price).endsWith("\n1 x $1.50 = $1.50"));
		assertTrue(text(child(list, 0, 1), R.id.checkout_child_date_and_price).endsWith("\n2 x $1.50 = $3.00"));
		// 3 beer + 1 wine = 4 items; the total is $4.50 + $3.00 = $7.50.
		assertEquals("Order of 4 items", text(list, R.id.checkout_header_items_list));
		assertFalse(text(list, R.id.checkout_header_from_date).isEmpty());
		assertEquals("4 items", text(list, R.id.checkout_footer_number_of_items));
		assertEquals("Total: $7.50", text(checkout.getWindow().getDecorView(), R.id.checkout_total_price));
		assertEquals(View.GONE, checkout.findViewById(R.id.cobweb).getVisibility());
	}

	@Test
	public void emptyOrderShowsTheCobweb() {
		OrderCheckoutActivity checkout = (OrderCheckoutActivity) Screens.openTab(Barometer.ORDER_TAB_POSITION);
		assertEquals(View.VISIBLE, checkout.findViewById(R.id.cobweb).getVisibility());
		assertEquals(View.VISIBLE, checkout.findViewById(R.id.order_checkout_list_no_items).getVisibility());
		assertEquals(View.GONE, checkout.findViewById(R.id.checkout_total_price).getVisibility());
	}

	@Test
	public void childAndGroupButtonsChangeTheOrder() {
		long[] items = beerTwiceAndWine();
		long beer = items[0];
		OrderCheckoutActivity checkout = (OrderCheckoutActivity) Screens.openTab(Barometer.ORDER_TAB_POSITION);
		ExpandableListView list = list(checkout);
		// Newest entry 1 unit, older entry 2 units, 3 sold.
		assertEquals("1 2 sold 3", orderOf(beer));
		// Plus on the newest entry takes it from 1 to 2 units and units sold from 3 to 4; the
		// group price follows at 4 × $1.50.
		child(list, 0, 0).findViewById(R.id.checkout_plus_button).performClick();
		assertEquals("2 2 sold 4", orderOf(beer));
		assertEquals("4 x $1.50 = $6.00", text(group(list, 0), R.id.checkout_group_price));
		// Minus on the older entry takes it from 2 to 1; a second minus takes it to 0 and removes
		// the entry.
		child(list, 0, 1).findViewById(R.id.checkout_minus_button).performClick();
		assertEquals("2 1 sold 3", orderOf(beer));
		child(list, 0, 1).findViewById(R.id.checkout_minus_button).performClick();
		assertEquals("2 sold 2", orderOf(beer));
		// The cross removes the remaining 2-unit entry, units sold fall to 0, and beer's group
		// disappears.
		child(list, 0, 0).findViewById(R.id.checkout_cross_button).performClick();
		assertEquals("sold 0", orderOf(beer));
		assertEquals(1, list.getExpandableListAdapter().getGroupCount());

		long wine = items[1];
		SQLiteDatabase db = Screens.db();
		// Wine now has two entries, 1 and 2 units. The write bypasses the activity, so
		// updateCheckout is called to reread it.
		OrderManager.createOrder(db, wine, 2);
		db.close();
		checkout.updateCheckout();
		// Minus on the group takes one unit from the oldest entry, removing the 1-unit entry and
		// leaving the 2-unit one.
		group(list, 0).findViewById(R.id.checkout_group_minus).performClick();
		assertEquals("2 sold 3", orderOf(wine));
		// The cross on the group removes all of wine's entries, leaving the order empty, so the
		// cobweb shows.
		group(list, 0).findViewById(R.id.checkout_group_cross).performClick();
		assertEquals("sold 3", orderOf(wine));
		assertEquals(View.VISIBLE, checkout.findViewById(R.id.cobweb).getVisibility());
	}

	@Test
	public void finishingTheOrderEmptiesItAndClearsNewFlags() {
		Item cider = new Item();
		cider.setName("Cider");
		cider.setNew(true);
		SQLiteDatabase db = Screens.db();
		long ciderId = ItemManager.createItem(db, cider);
		long beer = Screens.addItem("Beer", 1.5);
		OrderManager.createOrder(db, ciderId, 1);
		db.close();
		OrderCheckoutActivity checkout = (OrderCheckoutActivity) Screens.openTab(Barometer.ORDER_TAB_POSITION);
		// Tapping the total asks for confirmation before finishing the order.
		checkout.findViewById(R.id.checkout_total_price).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Finish the order and empty it?", shadowOf(confirm).getMessage().toString());
		// The positive button finishes the order; idling lets that work complete before the
		// database is checked.
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screens.idle();
		db = Screens.db();
		assertTrue(OrderManager.isOrderEmpty(db));
		assertFalse(ItemManager.getItem(db, ciderId).isNew());
		// positions recomputed by the last sold date: the cider was sold, the beer not
		assertEquals(1, ItemManager.getItem(db, ciderId).getTemporalPosition());
		assertEquals(0, ItemManager.getItem(db, beer).getTemporalPosition());
		db.close();
		assertEquals(View.VISIBLE, checkout.findViewById(R.id.cobweb).getVisibility());
	}

	@Test
	public void notificationFollowsTheOrderAndOpensTheOrderTab() {
		long beer = Screens.addItem("Beer", 1.5);
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		SQLiteDatabase db = Screens.db();
		OrderManager.createOrder(db, beer, 2);
		// Creating an order posts the ongoing notification with the unit count and total: 2 ×
		// $1.50 = $3.00.
		Notification n = shadowOf(nm).getNotification(OrderManager.ORDER_NOTIFICATION);
		assertEquals("2 items, Total: $3.00", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		// The notification's saved intent relaunches Barometer, which is expected to open on the
		// order tab.
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		Barometer barometer = Screens.launch(open).get();
		assertTrue(barometer.getLocalActivityManager().getCurrentActivity() instanceof OrderCheckoutActivity);
		// Clearing the order is expected to cancel the notification.
		OrderManager.clearOrder(db);
		db.close();
		assertNull(shadowOf(nm).getNotification(OrderManager.ORDER_NOTIFICATION));
	}
}
