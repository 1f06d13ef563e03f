/*
 * Robolectric tests for the add-to-order home screen widget, run through the shadow
 * AppWidgetManager. placeWidget creates a widget and configures it the way the home screen would:
 * it opens BarActivity with the configure intent and taps a grid cell. name and tap then read and
 * press the views the widget currently shows. Each test seeds items through Screens and checks the
 * outcome in the database or in the latest toast.
 */
package com.renrotor.barometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

	/**
	 * Reads the item label from the widget's currently rendered views, so it reflects the latest
	 * widget update.
	 */
	static String name(ShadowAppWidgetManager widgets, int id) {
		return ((TextView) widgets.getViewFor(id).findViewById(R.id.widget_name)).getText().toString();
	}

	static void tap(ShadowAppWidgetManager widgets, int id) {
		widgets.getViewFor(id).findViewById(R.id.widget_button).performClick();
		// Runs pending work so the click's effects, such as the toast, exist before the caller
		// asserts.
		Screens.idle();
	}

	/** Places a widget and picks its item in the Bar grid, as the home screen does. */
	static int placeWidget(ShadowAppWidgetManager widgets, int position) {
		int id = widgets.createWidget(AddWidget.class, R.layout.widget_add);
		Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
		BarActivity bar = Robolectric.buildActivity(BarActivity.class, configure).setup().get();
		GridView grid = BarTest.grid(bar);
		grid.performItemClick(BarTest.cell(grid, position), position, grid.getAdapter().getItemId(position));
		// Configuration only counts if the activity finishes with RESULT_OK and returns the same
		// widget id.
		assertTrue(bar.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(bar).getResultCode());
		assertEquals(id, shadowOf(bar).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
		return id;
	}

	@Test
	public void widgetAddsItsItemAndFollowsTheItem() {
		// Two items are added so that position 1 picks Stout rather than the first item.
		Screens.addItem("Beer", 2);
		long stout = Screens.addItem("Stout", 3);
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
		// A widget that was never configured shows "No item" and hides its plus-one view.
		int unconfigured = widgets.createWidget(AddWidget.class, R.layout.widget_add);
		assertEquals("No item", name(widgets, unconfigured));
		assertEquals(View.GONE, widgets.getViewFor(unconfigured).findViewById(R.id.widget_plus_one).getVisibility());

		int id = placeWidget(widgets, 1);
		assertEquals("Stout", name(widgets, id));
		tap(widgets, id);
		assertEquals("Added to the order: Stout", ShadowToast.getTextOfLatestToast());
		SQLiteDatabase db = Screens.db();
		assertTrue(OrderManager.existsItemInOrder(db, stout));

		Item edited = ItemManager.getItem(db, stout);
		// Saving through the editor must relabel the already placed widget without placing it
		// again.
		ItemEditorActivity editor = ItemEditorTest.open(ItemEditorTest.editItem(stout));
		ItemEditorTest.field(editor, R.id.item_editor_name).setText("Porter");
		ItemEditorTest.save(editor);
		assertEquals("Porter", name(widgets, id));

		// Deleting the linked item resets the label, and a tap then only reports that the item is
		// gone.
		ItemManager.deleteItem(db, edited);
		assertEquals("No item", name(widgets, id));
		tap(widgets, id);
		assertEquals("The item no longer exists", ShadowToast.getTextOfLatestToast());
		db.close();
	}

	@Test
	public void removingTheWidgetDropsItsLink() {
		Screens.addItem("Beer", 2);
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
		int id = placeWidget(widgets, 0);
		// Calls the receiver directly with the deleted broadcast, as the system does when the
		// widget is removed.
		new AddWidget().onReceive(RuntimeEnvironment.getApplication(),
				new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
		SQLiteDatabase db = Screens.db();
		// The only widget's link row must be gone; the count is compared as text because the
		// helper returns a string.
		assertEquals("0", DatabaseRulesTest.column(db, "SELECT count(*) FROM WIDGET_ADD"));
		db.close();
	}
}
