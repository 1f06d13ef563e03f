/*
 * Robolectric tests of the bar screen: the item grid, the order dialog opened by a tap, the
 * one-unit long press, and the filter box opened by typing. Each test seeds items through Screens
 * and OrderManager on a database handle it opens and closes itself, then opens the bar tab. It
 * drives the grid's adapter and listeners directly and reads the order back through a fresh
 * handle. Cells are rebuilt with getView for each check, so assertions depend on the adapter's
 * data rather than on what is laid out on screen.
 */
package com.renrotor.barometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BarTest {

	static View cell(GridView grid, int position) {
		// A null convertView makes the adapter inflate a new cell, so the result reflects the data
		// for that position right now.
		return grid.getAdapter().getView(position, null, grid);
	}

	static String nameAt(GridView grid, int position) {
		return ((TextView) cell(grid, position).findViewById(R.id.grid_name)).getText().toString();
	}

	static GridView grid(BarActivity bar) {
		return (GridView) bar.findViewById(R.id.BarGrid);
	}

	static int unitsInOrder() {
		SQLiteDatabase db = Screens.db();
		// Opens and closes its own handle, so the count includes whatever the activity wrote
		// through another one.
		int units = OrderManager.getTotals(db).numberOfItems;
		db.close();
		return units;
	}

	@Test
	public void gridShowsItemsInPreferenceOrderWithNewFlagAndIcon() {
		Item wine = new Item();
		wine.setName("Wine");
		wine.setNew(true);
		wine.setIconResourceName("wine");
		SQLiteDatabase db = Screens.db();
		long wineId = ItemManager.createItem(db, wine);
		long beerId = Screens.addItem("Beer", 2);
		OrderManager.createOrder(db, wineId, 3);
		OrderManager.createOrder(db, beerId, 1);
		db.close();
		// These preferences are written before the tab opens, so the first query uses them. Method
		// "1" lists by name, which puts Beer before Wine even though Wine has more units ordered.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("realtime_mode", true).putString("order_method", "1").commit();

		BarActivity bar = (BarActivity) Screens.openTab(Barometer.BAR_TAB_POSITION);
		GridView grid = grid(bar);
		assertEquals(2, grid.getAdapter().getCount());
		assertEquals("Beer", nameAt(grid, 0));
		View wineCell = cell(grid, 1);
		assertEquals("Wine", ((TextView) wineCell.findViewById(R.id.grid_name)).getText().toString());
		assertEquals(View.VISIBLE, wineCell.findViewById(R.id.new_icon).getVisibility());
		assertEquals(View.INVISIBLE, cell(grid, 0).findViewById(R.id.new_icon).getVisibility());
		// The shadow records which resource the drawable was built from, which shows that the icon
		// name "wine" resolved to R.drawable.wine.
		assertEquals(R.drawable.wine, shadowOf(((ImageView) wineCell.findViewById(R.id.grid_image)).getDrawable()).getCreatedFromResId());

		// Most sold first
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("order_method", "2").commit();
		// onResume is called directly so the activity rereads the changed preference. With method
		// "2", Wine's 3 ordered units against Beer's 1 move Wine to the front.
		bar.onResume();
		assertEquals("Wine", nameAt(grid, 0));
	}

	static BarOrderDialog tapItem(BarActivity bar, int position) {
		GridView grid = grid(bar);
		// performItemClick goes through the grid's OnItemClickListener, the same path as a real
		// tap; the dialog it opens is the latest one Robolectric recorded.
		grid.performItemClick(cell(grid, position), position, grid.getAdapter().getItemId(position));
		return (BarOrderDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void orderDialogCountsAndAddsUnits() {
		Screens.addItem("Beer", 1.5);
		BarActivity bar = (BarActivity) Screens.openTab(Barometer.BAR_TAB_POSITION);
		BarOrderDialog dialog = tapItem(bar, 0);
		assertEquals("Beer", ((TextView) dialog.findViewById(R.id.dialog_name)).getText().toString());
		assertEquals("Price: $1.50", ((TextView) dialog.findViewById(R.id.dialog_price)).getText().toString());
		EditText count = (EditText) dialog.findViewById(R.id.order_count);
		// Minus on the starting count leaves 1, so the count does not drop below one; plus, plus,
		// minus then goes 1, 2, 3, 2.
		dialog.findViewById(R.id.order_minus_button).performClick();
		assertEquals("1", count.getText().toString());
		dialog.findViewById(R.id.order_plus_button).performClick();
		dialog.findViewById(R.id.order_plus_button).performClick();
		dialog.findViewById(R.id.order_minus_button).performClick();
		assertEquals("2", count.getText().toString());
		dialog.findViewById(R.id.dialog_button_add).performClick();
		// Lets pending main-thread work run so the add has finished before the order is read.
		Screens.idle();
		assertTrue(!dialog.isShowing());
		assertEquals(2, unitsInOrder());
	}

	@Test
	public void orderDialogRefusesEmptyZeroAndUnparsableCounts() {
		Screens.addItem("Beer", 1.5);
		BarActivity bar = (BarActivity) Screens.openTab(Barometer.BAR_TAB_POSITION);
		BarOrderDialog dialog = tapItem(bar, 0);
		EditText count = (EditText) dialog.findViewById(R.id.order_count);
		View add = dialog.findViewById(R.id.dialog_button_add);
		// An empty field and "0" are both refused, and the dialog stays open.
		count.setText("");
		add.performClick();
		count.setText("0");
		add.performClick();
		assertTrue(dialog.isShowing());
		// 3000000000 is larger than Integer.MAX_VALUE (2147483647), so it does not fit an int; the
		// test expects the field reset to "0", a toast, and nothing added.
		count.setText("3000000000");
		add.performClick();
		assertTrue(dialog.isShowing());
		assertEquals("0", count.getText().toString());
		assertEquals("That is not a valid count", ShadowToast.getTextOfLatestToast());
		assertEquals(0, unitsInOrder());
	}

	@Test
	public void longPressAddsOneUnit() {
		Screens.addItem("Beer", 1.5);
		BarActivity bar = (BarActivity) Screens.openTab(Barometer.BAR_TAB_POSITION);
		GridView grid = grid(bar);
		// A long press adds one unit straight away, with no dialog, and names the item in a toast.
		grid.getOnItemLongClickListener().onItemLongClick(grid, cell(grid, 0), 0, grid.getAdapter().getItemId(0));
		assertEquals("Added to the order: Beer", ShadowToast.getTextOfLatestToast());
		assertEquals(1, unitsInOrder());
	}

	static void type(BarActivity bar, int keyCode) {
		bar.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
	}

	@Test
	public void typingOpensTheFilterWhichFindsNameAndTagWords() {
		// The accented "Café" against the filter "CAFE" shows that search ignores both case and
		// accents.
		Screens.addItem("Café con leche", 1.2, "hot");
		Screens.addItem("Red wine", 3, "glass");
		Screens.addItem("Beer", 2, "Glass");
		BarActivity bar = (BarActivity) Screens.openTab(Barometer.BAR_TAB_POSITION);
		GridView grid = grid(bar);
		EditText filter = (EditText) bar.findViewById(R.id.filter_box);
		// Typing a letter while the box is hidden opens it and puts that letter in it.
		type(bar, KeyEvent.KEYCODE_C);
		assertEquals(View.VISIBLE, bar.findViewById(R.id.filter_box_frame).getVisibility());
		assertEquals("c", filter.getText().toString());
		filter.setText("CAFE");
		// The grid refreshes after the text changes rather than immediately, so the count is
		// polled instead of read once.
		Screens.waitUntil(() -> grid.getAdapter().getCount() == 1);
		assertEquals("Café con leche", nameAt(grid, 0));
		// "gla" is a prefix of the tags "glass" and "Glass", so two items match whatever the case.
		filter.setText("gla");
		Screens.waitUntil(() -> grid.getAdapter().getCount() == 2);
		bar.findViewById(R.id.delete_searchbox_button).performClick();
		assertEquals("", filter.getText().toString());
		Screens.waitUntil(() -> grid.getAdapter().getCount() == 3);
		filter.setText("wine");
		Screens.waitUntil(() -> grid.getAdapter().getCount() == 1);
		// Back hides the box and clears its text, which brings all three items back.
		type(bar, KeyEvent.KEYCODE_BACK);
		assertEquals(View.GONE, bar.findViewById(R.id.filter_box_frame).getVisibility());
		assertEquals("", filter.getText().toString());
		Screens.waitUntil(() -> grid.getAdapter().getCount() == 3);
		// The test expects the activity's managed cursors to still be open after the filter has
		// replaced the grid's cursor several times.
		Screens.assertManagedCursorsOpen(bar);
		type(bar, KeyEvent.KEYCODE_SEARCH);
		assertEquals(View.VISIBLE, bar.findViewById(R.id.filter_box_frame).getVisibility());
	}
}
