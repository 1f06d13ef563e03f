/*
 * Exercises the stock tab: row contents, the item dialog's edit and remove buttons, and scrolling
 * back to an edited item. It also covers the context menu's add and delete actions, including
 * cleanup of everything tied to an item, and the options menus with the search filter on all three
 * tabs. The static helpers read rows and dialogs the way a user would see them, and several are
 * reused by the picture tests.
 */
package com.renrotor.barometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StockTest {

	static ListView list(StockActivity stock) {
		return (ListView) stock.findViewById(R.id.item_list);
	}

	static View row(ListView list, int position) {
		// Rows are built fresh through the adapter with no recycled view, so they reflect current
		// data even when the list was never laid out.
		return list.getAdapter().getView(position, null, list);
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	static ItemDialog tapItem(StockActivity stock, int position) {
		ListView list = list(stock);
		// A click is simulated with the row's view, position and adapter id. The dialog it opens
		// is taken as the latest one shown.
		list.performItemClick(row(list, position), position, list.getAdapter().getItemId(position));
		return (ItemDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void listShowsPricesAndTheItemDialogEditsOrRemoves() {
		long beer = Screens.addItem("Beer", 1.5, "lager", "draught");
		Screens.addItem("Water", 0);
		StockActivity stock = (StockActivity) Screens.openTab(Barometer.STOCK_TAB_POSITION);
		ListView list = list(stock);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Beer", text(row(list, 0), R.id.item_name));
		// Prices are formatted with a dollar sign and two decimals, so 1.5 becomes "Price: $1.50".
		// A price of 0 shows an empty string.
		assertEquals("Price: $1.50", text(row(list, 0), R.id.item_price));
		assertEquals("", text(row(list, 1), R.id.item_price));

		ItemDialog dialog = tapItem(stock, 0);
		assertEquals("Beer", text(dialog.getWindow().getDecorView(), R.id.dialog_name));
		assertEquals("Price: $1.50", text(dialog.getWindow().getDecorView(), R.id.dialog_price));
		// The tags were given as "lager", "draught" but are shown as "draught lager".
		assertEquals("draught lager", text(dialog.getWindow().getDecorView(), R.id.dialog_tags));
		dialog.findViewById(R.id.dialog_button_edit).performClick();
		Screens.idle();
		Intent editor = shadowOf(stock).getNextStartedActivity();
		assertEquals(ItemEditorActivity.class.getName(), editor.getComponent().getClassName());
		// The edit button starts the editor with the item's id under ITEMID.
		assertEquals(beer, editor.getLongExtra("ITEMID", 0));

		dialog = tapItem(stock, 1);
		assertEquals("Water", text(dialog.getWindow().getDecorView(), R.id.dialog_name));
		// Remove takes effect without a confirmation dialog, and the list drops to one row.
		dialog.findViewById(R.id.dialog_button_remove).performClick();
		Screens.idle();
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Beer", text(row(list, 0), R.id.item_name));
	}

	@Test
	public void afterTheEditorTheListScrollsToTheEditedItem() {
		long last = 0;
		for (int i = 0; i < 40; i++) {
			// Zero-padding keeps name order equal to number order, so the item added last sits at
			// position 39.
			last = Screens.addItem(String.format("Item %02d", i), 1);
		}
		StockActivity stock = (StockActivity) Screens.openTab(Barometer.STOCK_TAB_POSITION);
		shadowOf(stock).clickMenuItem(R.id.create_new_item);
		Intent editor = shadowOf(stock).getNextStartedActivityForResult().intent;
		// Returning from the editor with an ITEMID makes the list scroll to that item. With 40
		// rows, the first visible row ends up past 20 and the last row comes into view.
		shadowOf(stock).receiveResult(editor, Activity.RESULT_OK, new Intent().putExtra("ITEMID", last));
		Screens.idle();
		ListView list = list(stock);
		assertTrue(list.getFirstVisiblePosition() > 20);
		assertTrue(list.getLastVisiblePosition() >= 39);
	}

	static MenuItem contextItem(int id, ListView list, int position) {
		// onContextItemSelected reads the target row from the menu info. A RoboMenuItem alone has
		// no menu info, so this subclass returns one built for the chosen position.
		final AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(row(list, position), position, list.getAdapter().getItemId(position));
		return new RoboMenuItem(id) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return info;
			}
		};
	}

	@Test
	public void contextMenuAddsOneUnitOrDeletesTheItemAndWhatHangsOnIt() {
		long beer = Screens.addItem("Beer", 1.5, "lager");
		Screens.addItem("Stout", 2, "dark");
		SQLiteDatabase db = Screens.db();
		ContentValues widget = new ContentValues();
		// A widget row links a created AddWidget to beer. Deleting beer must also remove this row.
		widget.put("_id", shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())).createWidget(AddWidget.class, R.layout.widget_add));
		widget.put("item_id", beer);
		db.insert("WIDGET_ADD", null, widget);
		PictureManager.savePicture(db, new Item(beer), Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888));
		StockActivity stock = (StockActivity) Screens.openTab(Barometer.STOCK_TAB_POSITION);
		ListView list = list(stock);

		// Stout is not in the order, so deleting it gets the plain confirmation. Choosing No keeps
		// it.
		stock.onContextItemSelected(contextItem(R.id.stock_delete_item, list, 1));
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Delete this item?", shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

		stock.onContextItemSelected(contextItem(R.id.stock_add_item, list, 0));
		assertEquals("Added to the order: Beer", ShadowToast.getTextOfLatestToast());
		assertTrue(OrderManager.existsItemInOrder(db, beer));

		// Once beer is in the order, the delete confirmation warns that its order entries will go
		// too.
		stock.onContextItemSelected(contextItem(R.id.stock_delete_item, list, 0));
		confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("This item is in the order. Delete it and its order entries?", shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screens.idle();
		// Confirming removes the item, its order entries, its stored picture, its tags and its
		// widget row. Only stout's tag "dark" remains.
		assertNull(ItemManager.getItem(db, beer));
		assertFalse(OrderManager.existsItemInOrder(db, beer));
		assertNull(PictureDatabase.loadPicture(beer, true));
		assertEquals("dark", DatabaseRulesTest.column(db, "SELECT group_concat(tag) FROM TAGS"));
		assertEquals("0", DatabaseRulesTest.column(db, "SELECT count(*) FROM WIDGET_ADD"));
		assertEquals(1, list.getAdapter().getCount());
		// The connection opened at the start stays open through the activity's work and is closed
		// only here.
		db.close();
	}

	static int menuSize(Activity activity) {
		// The activity inflates its options menu into a fake menu, so the item count can be read
		// without a real action bar.
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		return menu.size();
	}

	static void assertSettingsOpen(Activity activity) {
		shadowOf(activity).clickMenuItem(R.id.option_settings);
		assertEquals(PreferencesActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void menusOfferNewItemSearchAndSettings() {
		Screens.addItem("Beer", 2, "draught");
		Screens.addItem("Wine", 3);
		StockActivity stock = (StockActivity) Screens.openTab(Barometer.STOCK_TAB_POSITION);
		assertEquals(3, menuSize(stock));
		shadowOf(stock).clickMenuItem(R.id.create_new_item);
		assertEquals(ItemEditorActivity.class.getName(), shadowOf(stock).getNextStartedActivity().getComponent().getClassName());
		assertSettingsOpen(stock);
		shadowOf(stock).clickMenuItem(R.id.option_search);
		assertEquals(View.VISIBLE, stock.findViewById(R.id.filter_box_frame).getVisibility());
		ListView list = list(stock);
		((EditText) stock.findViewById(R.id.stock_filter_box)).setText("DRAU");
		Screens.waitUntil(() -> list.getAdapter().getCount() == 1);
		// Back hides the filter box and restores the full list, and the activity's managed cursors
		// must remain open.
		stock.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(View.GONE, stock.findViewById(R.id.filter_box_frame).getVisibility());
		Screens.waitUntil(() -> list.getAdapter().getCount() == 2);
		Screens.assertManagedCursorsOpen(stock);

		Activity bar = Screens.openTab(Barometer.BAR_TAB_POSITION);
		// The bar tab offers two menu items and the order tab offers one, and each includes
		// settings.
		assertEquals(2, menuSize(bar));
		assertSettingsOpen(bar);
		Activity order = Screens.openTab(Barometer.ORDER_TAB_POSITION);
		assertEquals(1, menuSize(order));
		assertSettingsOpen(order);
	}
}
