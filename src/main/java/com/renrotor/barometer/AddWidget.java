/*
 * Renders home-screen widgets that show one configured item's picture and name and, when tapped,
 * add one unit of that item to the order. Each widget's item comes from the WIDGET_ADD table,
 * keyed by widget id. onUpdate and updateWidgets draw widgets through updateWidget, which attaches
 * a broadcast back to this provider carrying the item id. onReceive handles that broadcast by
 * creating the order, showing a toast and logging analytics events. onDeleted removes the rows of
 * deleted widgets, and deleteItem removes the rows that point at a deleted item.
 */
package com.renrotor.barometer;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

public class AddWidget extends AppWidgetProvider {

	/**
	 * Column names in WIDGET_ADD: "_id" holds the app widget id and "item_id" the item that widget
	 * shows.
	 */
	final static String WIDGET_ID = "_id";
	final static String ITEM_ID = "item_id";

	/**
	 * onReceive creates an order only for intents carrying this action.
	 */
	static final String ADD_ONE_ITEM_ACTION = "com.renrotor.barometer.action.ADD_ONE_ITEM";

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		// Perform this loop procedure for each App Widget that belongs to this
		// provider
		super.onUpdate(context, appWidgetManager, appWidgetIds);

		// db stays null when the database does not exist yet, and updateWidget then draws every
		// widget in its unconfigured look.
		SQLiteDatabase db = null;
		CurrentDatabase currentDb = new CurrentDatabase(context);
		if (currentDb.exists()) {
			db = currentDb.getWritableDatabase();
		}
		for (int appWidgetId : appWidgetIds) {
			RemoteViews views = new RemoteViews(context.getPackageName(),
					R.layout.widget_add);

			// Tell the AppWidgetManager to perform an update on the current app
			// widget
			updateWidget(context, appWidgetId, appWidgetManager, views, db);
		}
		// One connection serves the whole loop and is closed only after every widget has been
		// drawn.
		if (db != null) {
			db.close();
		}
		currentDb.close();
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);

		CurrentDatabase currentDb = new CurrentDatabase(context);
		if (currentDb.exists()) {
			SQLiteDatabase db = currentDb.getWritableDatabase();
			for (int widgetId : appWidgetIds) {
				// Deletes one row per removed widget; a widget that was never configured has no
				// row, so its delete removes nothing.
				db.delete("WIDGET_ADD", WIDGET_ID + "=?", new String[] { String
						.valueOf(widgetId) });
			}
			db.close();
			currentDb.close();
		} else {
			currentDb.close();
		}
	}

	static void updateWidget(Context context, int id,
			AppWidgetManager appWidgetManager, RemoteViews views,
			SQLiteDatabase db) {
		// -1 means no mapping. It is kept when db is null or the widget has no WIDGET_ADD row, and
		// only the first matching row is read.
		long item_id = -1;
		if (db != null) {
			Cursor c = db.query("WIDGET_ADD", new String[] { ITEM_ID }, "_id=?",
					new String[] { String.valueOf(id) }, null, null, null);
			if (c.getCount() > 0) {
				c.moveToFirst();
				item_id = c.getInt(0);
			}
			c.close();
		}

		// default, not configured

		Item item = null;
		if (db != null) {
			item = ItemManager.getItem(db, item_id);
		}
		// A null item, whether from a null db or a failed lookup, gets the placeholder picture, a
		// hidden plus-one view and the "no item" text.
		if (item == null) {

			views.setImageViewResource(R.id.widget_picture,
					R.drawable.widget_no_item);
			views.setViewVisibility(R.id.widget_plus_one, View.GONE);
			views.setTextViewText(R.id.widget_name, context.getString(R.string.widget_no_item));

		} else {
			// Uses the id of the item actually loaded, so the tap intent carries an id that
			// exists.
			item_id = item.getId();

			Bitmap bitmap = PictureManager.getPicture(item, true);
			views.setImageViewBitmap(R.id.widget_picture, bitmap);
			views.setTextViewText(R.id.widget_name, item.getName());
		}

		Intent intent = new Intent(context, AddWidget.class);
		intent.setAction(ADD_ONE_ITEM_ACTION);
		intent.putExtra("barometer.item_id", item_id);
		// PendingIntent matching ignores extras but compares data, so a URI such as "custom:12/5"
		// keeps each widget's intent separate even though all use request code 0. Because the item
		// id is part of the URI, choosing another item also yields a new PendingIntent instead of
		// reusing one with the old extra.
		intent.setData(Uri.parse("custom:" + id + "/" + item_id));

		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
				intent, 0);
		views.setOnClickPendingIntent(R.id.widget_button, pendingIntent);
		appWidgetManager.updateAppWidget(id, views);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
		// super still passes the system's update and delete broadcasts to onUpdate and onDeleted;
		// only the tap action reaches this branch.
		if (intent.getAction().equals(ADD_ONE_ITEM_ACTION)) {
			Bundle extras = intent.getExtras();
			// -1 when the extra is missing, and that id is then looked up like any other.
			long item_id = extras.getLong("barometer.item_id", -1);

			CurrentDatabase cdb = new CurrentDatabase(context);
			if (cdb.exists()) {
				SQLiteDatabase db = cdb.getWritableDatabase();
				Item item = ItemManager.getItem(db, item_id);
				if (item != null) {
					String toastMsg = context.getString(R.string.toast_msg_adding)
							+ " " + item.getName();
					Toast toast = Toast.makeText(context, toastMsg,
							Toast.LENGTH_LONG);
					toast.show();

					// Each tap adds exactly one unit, and two events are logged: a general add
					// event and a widget-specific one.
					OrderManager.createOrder(db, item_id, 1);
					GoogleAnalyticsTracker tracker = Analytics.getTracker(context);
					tracker.trackEvent(Analytics.ORDER_CATEGORY, Analytics.ORDER_ADD_ITEM_EVENT, "", 1);
					tracker.trackEvent(Analytics.ORDER_CATEGORY, Analytics.ORDER_ADD_ITEM_FROM_WIDGET_EVENT, "", 1);
				} else {
					String toastMsg = context
							.getString(R.string.widget_item_no_exists);
					Toast toast = Toast.makeText(context, toastMsg,
							Toast.LENGTH_LONG);
					toast.show();
				}
				db.close();
				cdb.close();
			} else {
				cdb.close();
				String toastMsg = context
						.getString(R.string.widget_item_no_exists);
				Toast toast = Toast.makeText(context, toastMsg,
						Toast.LENGTH_LONG);
				toast.show();
			}

		}
	}

	/**
	 * Redraws each widget whose row points at item_id, using the caller's open database, which
	 * stays open. A single RemoteViews is shared across widgets; each updateWidget call overwrites
	 * the same picture, name and button views.
	 */
	static void updateWidgets(Context context, SQLiteDatabase db, long item_id) {

		AppWidgetManager appWidgetManager = AppWidgetManager
				.getInstance(context);
		RemoteViews views = new RemoteViews(context.getPackageName(),
				R.layout.widget_add);

		Cursor c = db.query("WIDGET_ADD", new String[] { WIDGET_ID },
				ITEM_ID + "=?", new String[] { String.valueOf(item_id) }, null,
				null, null);
		while (c.moveToNext()) {
			int id = c.getInt(0);
			updateWidget(context, id, appWidgetManager, views, db);
		}
		c.close();
	}

	/**
	 * Removes every widget mapping for the item, so those widgets draw their unconfigured look the
	 * next time they are updated.
	 */
	static void deleteItem(SQLiteDatabase db, long id) {
		db.delete("WIDGET_ADD", ITEM_ID + "=?",
				new String[] { String.valueOf(id) });
	}

}
