package com.renrotor.barometer;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import java.text.NumberFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Methods related to the SQLite Order database table.
 */
abstract class OrderManager {
	public final static int BAR_ORDER_DIALOG = 0;
	public final static int ORDER_NOTIFICATION = 1;
	
	/**
	 * Creates a new order for an item.
	 * @param db database handler.
	 * @param itemId the order item.
	 * @return the Order.
	 */
	public static Order createOrder(SQLiteDatabase db, long itemId, int units) {
		long orderId;
		int units_sold;
		Order o;
		// Reading MAX(position), inserting the order and updating ITEMS.units_sold share one
		// transaction, so either all of them are stored or none is.
		db.beginTransaction();
		try {
			// Get the largest Order.position and add 1
			Cursor c = db.rawQuery("SELECT MAX(position) FROM CURRENT_ORDER", null);
			// An aggregate query on an empty table still returns one row, holding NULL; both cases
			// start numbering at 1. If the largest position is 7, the new one is 8.
			if(c == null || c.getCount() == 0) {
				orderId = 1;
			}
			else {
				c.moveToFirst();
				if(c.isNull(0)) {
					orderId = 1;
				}
				else {
					orderId = 1 + c.getLong(0);
				}
			}
			if(c != null)
				c.close();
			
			
			ContentValues cv = new ContentValues();
			cv.put("position", orderId);
			cv.put("item_id", itemId);
			cv.put("units", units);
			
			Date now = new Date();
			// The same timestamp string goes into the order's date and the item's last_sold_date.
			String strDate = CurrentDatabase.convertJavaToSQLiteDate(now);
			cv.put("date", strDate);
			db.insert("CURRENT_ORDER", null, cv);
			
			// Now 'units_sold' in ITEMS
			c = db.query("ITEMS", new String[] {"units_sold"}, "_id=" + itemId, null, null, null, null);
			// A missing item row or a NULL count counts as zero sold. With 5 already sold and 2
			// ordered, units_sold becomes 7.
			if(c == null || c.getCount() == 0) {
				units_sold = units;
			}
			else {
				c.moveToFirst();
				if(c.isNull(0)) {
					units_sold = units;
				}
				else {
					units_sold = units + c.getInt(0);
				}
			}
			if(c != null)
				c.close();
			
			ContentValues cv1 = new ContentValues();
			cv1.put("last_sold_date", strDate);
			cv1.put("units_sold", units_sold);
			db.update("ITEMS", cv1, "_id=" + String.valueOf(itemId), null);
			// endTransaction in the finally block commits only if this call was reached; an
			// exception before it rolls everything back.
			db.setTransactionSuccessful();
			
			o = new Order(orderId);
			o.setItemId(itemId);
			o.setUnits(units);
			o.setDate(now);
		}
		finally {
			db.endTransaction();
		}
		
		// Runs after the transaction ends, so the notification totals include the new order.
		manageNotification(db, "ADD");
		return o;
	}
	
	/**
	 * Deletes an order.
	 * @param db database handler.
	 * @param position the order position.
	 */
	public static void deleteOrder(SQLiteDatabase db, long position) {
		db.beginTransaction();
		try {
			// First we need to find the number of units sold for this order
			String[] columns = {"item_id", "units"};
			Cursor c = db.query("CURRENT_ORDER", columns, "position=" + String.valueOf(position), null, null, null, null);
			// The position must exist in CURRENT_ORDER; the item and its units are read before the
			// row is deleted.
			c.moveToFirst();
			long item_id = c.getLong(c.getColumnIndex("item_id"));
			long units_in_order = c.getLong(c.getColumnIndex("units"));
			c.close();

			// Now we can adjust the total number of units sold for this item
			c = db.query("ITEMS", new String[] {"units_sold"}, "_id=" + String.valueOf(item_id), null, null, null, null);
			c.moveToFirst();
			// Clamped at zero. With 3 sold and an order of 5 units, units_sold becomes 0.
			long units_sold_final = c.getInt(c.getColumnIndex("units_sold")) - units_in_order;
			if(units_sold_final < 0)
				units_sold_final = 0;
			c.close();
			
			// Delete the order
			db.delete("CURRENT_ORDER", "position=" + String.valueOf(position), null);
			
			// Adjust the number of units sold
			ContentValues c1 = new ContentValues();
			c1.put("units_sold", units_sold_final);
			db.update("ITEMS", c1, "_id=" + item_id, null);
			
			db.setTransactionSuccessful();
		}
		finally {
			db.endTransaction();
		}
		
		manageNotification(db, "DELETE");
	}

	/**
	 * Adds or substracts a given amount of units for an order and updates the sell count in the item
	 * @param db database handler
	 * @param position order position to be modified
	 * @param operationUnits amount of units to add (positive value) or substract (negative value) 
	 */
	public static void modifyOrder(SQLiteDatabase db, String position, long operationUnits) {
		db.beginTransaction();
		try {
			String[] columns = {"item_id", "units"};
			Cursor c = db.query("CURRENT_ORDER", columns, "position=" + position, null, null, null, null);
			c.moveToFirst();
			if (position == null) position = c.getString(c.getColumnIndex("_id"));
			long item_id = c.getLong(c.getColumnIndex("item_id"));
			long units_in_order = c.getLong(c.getColumnIndex("units"));
			c.close();
			
			// check any attempt to make the order go negative
			if (units_in_order < -operationUnits) operationUnits = -units_in_order;
			
			c = db.query("ITEMS", new String[] {"units_sold"}, "_id=" + String.valueOf(item_id), null, null, null, null);
			c.moveToFirst();
			long currentUnitsSold = c.getInt(c.getColumnIndex("units_sold"));

			// units_sold moves by the same amount as the order after clamping. With 10 sold, an
			// order of 3 and a request of -5, the change becomes -3: units_sold is 7 and the order
			// is removed.
			long units_sold_final = currentUnitsSold + operationUnits;
			c.close();
			
			// Adjust units in the order, removing it when no units are left
			ContentValues c1 = new ContentValues();
			c1.put("units", units_in_order + operationUnits);
			// An order is never stored with 0 units; its row is deleted instead.
			if ((units_in_order + operationUnits) == 0) {
				db.delete("CURRENT_ORDER", "position=" + position, null);
			}
			else {
				db.update("CURRENT_ORDER", c1, "position=" + position, null);
			}
			
			// Adjust units sold for the item
			ContentValues i1 = new ContentValues();
			i1.put("units_sold", units_sold_final);
			db.update("ITEMS", i1, "_id=" + item_id, null);
			
			db.setTransactionSuccessful();
			
		}
		finally {
			db.endTransaction();
		}
		
        // The notification follows the sign of the applied change; a zero change sends none.
        if(operationUnits < 0)
            manageNotification(db, "DELETE");
		if(operationUnits > 0)
			manageNotification(db, "ADD");
	}

	/**
	 * Checks if an item is present in the current order.
	 * @param db database handler.
	 * @param itemId the item to check.
	 * @return true if present, false otherwise.
	 */
	public static boolean existsItemInOrder(SQLiteDatabase db, long itemId) {
		boolean result = false;
		Cursor c = db.query("CURRENT_ORDER", new String[] {"position"}, "item_id=" + String.valueOf(itemId), null, null, null, null);
		if (c != null && c.getCount() > 0) {
			result = true;
		}
		if (c != null) c.close();
		return result;
	}
	
	/**
	 * Deletes all the orders containing an item from the current order.
     * @param db the SQLite database.
	 * @param itemId the item.
	 */
	public static void deleteEntriesForItem(SQLiteDatabase db, long itemId) {
		// Only CURRENT_ORDER rows are removed; ITEMS.units_sold is left unchanged.
		db.delete("CURRENT_ORDER", "item_id=" + String.valueOf(itemId), null);
		manageNotification(db, "DELETE");
	}
		
	/**
	 * Delete one unit of the given item from the current order, taken from its oldest
	 * order. If that order has a single unit, the order is deleted.
	 * @param db
	 * @param item_id
	 */
	public static void deleteOneItem(SQLiteDatabase db, long item_id) {
		// Ascending date order puts the oldest order for the item first. ITEMS.units_sold is not
		// changed here.
		String query_c = "CURRENT_ORDER.date ASC";
		Cursor c_order = db.query(
			"CURRENT_ORDER", 
			new String[] {"position", "units"}, 
			"item_id=" + String.valueOf(item_id) + " AND item_id=" + String.valueOf(item_id),
			null, 
			null, 
			null, 
			query_c);

		// When the item has no orders, nothing changes and no notification is sent.
		if (c_order.getCount() > 0) {
			c_order.moveToFirst();
			if (c_order.getInt(1) == 1) {
				db.delete("CURRENT_ORDER", "position = " + String.valueOf(c_order.getLong(0)), null);
			}
			else {
				ContentValues cv2 = new ContentValues();
				cv2.put("units", c_order.getInt(1) - 1);
				db.update("CURRENT_ORDER", cv2, "position = " + String.valueOf(c_order.getLong(0)), null);
			}

			manageNotification(db, "DELETE");
		}
		c_order.close();		
	}
	
	/**
	 * CLEAR always cancels the notification, whatever the table holds.
	 */
	public static void clearOrder(SQLiteDatabase db) {
		db.delete("CURRENT_ORDER", null, null);
		manageNotification(db, "CLEAR");
	}
	
	/**
	 * Gets a cursor to navigate the order sorted by decreasing date.
     * @param db the SQLite database.
	 * @return the cursor.
	 */
	public static Cursor getCursor(SQLiteDatabase db) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		Map<String, String> columns = new HashMap<String, String>();
		// The position is exposed twice: as _id for Android cursor adapters, and as order_position
		// for loadOrderFromCursor.
		columns.put("_id", "c_order.position as _id");
		columns.put("item_id", "item._id as item_id");
		columns.put("name", "item.name");
		columns.put("icon", "item.icon");
		columns.put("has_external_picture", "item.has_external_picture");
		columns.put("price", "item.price");
		columns.put("is_new", "item.is_new");
		columns.put("order_position", "c_order.position as order_position");
		columns.put("order_units", "c_order.units as order_units");
		columns.put("order_date", "c_order.date as order_date");
		qb.setProjectionMap(columns);
		String sortOrder = "c_order.date DESC," + "item.name DESC";
		qb.setTables("CURRENT_ORDER c_order INNER JOIN ITEMS item ON (c_order.item_id = item._id)");
		// A null projection with a projection map selects every mapped column.
		return qb.query(db, null, null, null, null, null, sortOrder);
	}

	/**
	 * Loads an order from a cursor.
	 * @param c the cursor pointing to the order data.
	 * @return the order.
	 */
	public static Order loadOrderFromCursor(Cursor c) {
		// Only order_position is required and throws if absent. Every other column is optional and
		// skipped when its index is -1. Item fields are filled only when item_id is present.
		int col = c.getColumnIndexOrThrow("order_position");
		Order o = new Order(c.getLong(col));
	
		col = c.getColumnIndex("order_units");
		if(col != -1) {
			o.setUnits(c.getInt(col));
		}
	
		col = c.getColumnIndex("item_id");
		Item i = null;
		if(col != -1) {
			o.setItemId(c.getLong(col));
			i = new Item(o.getItemId());
			o.setItem(i);
		}
		
		col = c.getColumnIndex("order_date");
		if(col != -1 && !c.isNull(col)) {
			Date d = CurrentDatabase.convertSQLiteToJavaDate(c.getString(col));
			o.setDate(d);
		}
		
		if(i != null) {
			col = c.getColumnIndex("name");
			if(col != -1) {
				i.setName(c.getString(col));
			}
			
			col = c.getColumnIndex("icon");
			if(col != -1) {
				i.setIconResourceName(BarometerApp.getContext(), c.getString(col));
			}
			
			col = c.getColumnIndex("has_external_picture");
			if(col != -1) {
				i.setHasExternalPicture(c.getInt(col) != 0);
			}

			col = c.getColumnIndex("price");
			if(col != -1) {
				i.setPrice(c.getDouble(col));
			}
			
			col = c.getColumnIndex("is_new");
			if(col != -1) {
				i.setNew(c.getInt(col) != 0);
			}
		}
		
		return o;
	}
		
	/**
	 * An empty order leaves the counts at zero and both dates null.
	 */
	public static class Totals {
		int numberOfOrders = 0;
		int numberOfItems = 0;
		double totalPrice = 0;
		Date newerDate = null;
		Date olderDate = null;
	};

	static Totals getTotals(SQLiteDatabase db) {
		Totals t = new Totals();
		Cursor c = db.rawQuery("select count(1) from CURRENT_ORDER", null);
		if (c.getCount() > 0) {
			c.moveToFirst();
			t.numberOfOrders = c.getInt(0);
			c.close();
			
			// Total items
			c = db.rawQuery("select sum(units) from CURRENT_ORDER", null);
			c.moveToFirst();
			t.numberOfItems = c.getInt(0);
			c.close();
			
			if(t.numberOfOrders > 0) {
				// Min and max dates
				c = db.rawQuery("select min(date), max(date) from CURRENT_ORDER", null);
				c.moveToFirst();
				t.olderDate = CurrentDatabase.convertSQLiteToJavaDate(c.getString(0));
				t.newerDate = CurrentDatabase.convertSQLiteToJavaDate(c.getString(1));
				c.close();
				
				// Total price
				String query2 = "select ord.units, item.price from ITEMS item inner join CURRENT_ORDER ord on (item._id=ord.item_id)";
				c = db.rawQuery(query2, null);
				// Rows with a NULL price add nothing. For 2 units at 1.50 and 1 unit at 3.00,
				// totalPrice is 6.00.
				while (c.moveToNext()) {
					if(!c.isNull(1))
						t.totalPrice += c.getInt(0) * c.getDouble(1);
				}
				c.close();
			}
		}
		return t;
	}
	
	/**
	 * @return the date of the first order
	 */
	public static long getFirstOrderDate(SQLiteDatabase db) {
		// Call only with a non-empty order: the min over an empty table is NULL.
		// manageNotification checks isOrderEmpty before calling.
		Date result = null;

		String firstDate = "select min(date) from CURRENT_ORDER";
		Cursor c = db.rawQuery(firstDate, null);

		if (!c.isAfterLast()) {
			c.moveToFirst();	
			result = CurrentDatabase.convertSQLiteToJavaDate(c.getString(0));
		}
		c.close();
		
		return result.getTime();

	}
	
	/**
	 * Cursor for checkout group view.
     * @param db the SQLite database.
	 * @return The cursor
	 */
	public static Cursor getCursorForCheckoutGroup(SQLiteDatabase db) {
		// One row per item, with the units summed across all its orders and the item id aliased as
		// _id.
		String query_c = "select ord.item_id _id, item.name name, sum(ord.units) units, item.has_external_picture has_external_picture, item.icon icon, item.price price from ITEMS item inner join CURRENT_ORDER ord on (item._id = ord.item_id) group by ord.item_id order by item.name";
		return db.rawQuery(query_c, null);
	}
	
	/**
	 * Cursor for checkout child view.
     * @param db the SQLite database.
	 * @param group_cursor the cursor for the group view that is position at the appropriate group.
	 * @return The cursor to the order.
	 */
	public static Cursor getCursorForCheckoutChild(SQLiteDatabase db, Cursor group_cursor) {
		// group_cursor must already be positioned on a row. The id is passed as a bind argument.
		String item_id = group_cursor.getString(group_cursor.getColumnIndex("_id"));
		String query_c = "select ord.position _id, item.name name, ord.date date, ord.units units, item.price price from CURRENT_ORDER ord inner join ITEMS item on (ord.item_id = item._id) where item._id = ? order by ord.date desc, item.name asc";
		return db.rawQuery(query_c, new String[] { item_id });
	}
	
	public static void manageNotification(SQLiteDatabase db, String action) {
		Context context = BarometerApp.getContext();
		NotificationManager notification_manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	
		// && binds before ||. The notification is cancelled on CLEAR, or on DELETE that leaves the
		// order empty. An ADD on an empty order does nothing.
		if (action.equals("DELETE") && isOrderEmpty(db) || action.equals("CLEAR"))
			finishNotification(notification_manager);
		else if(!isOrderEmpty(db)) {
			int icon = R.drawable.ic_stat_notify_barometer;
			CharSequence tickerText = context.getString(R.string.notification_tickerText_start);
			long when = System.currentTimeMillis();
			// The notification time shows the oldest order, not the time of this call.
			if (!isOrderEmpty(db)) when = getFirstOrderDate(db);
			
			Notification notification = new Notification(icon, tickerText, when);
			// The user cannot swipe it away; only finishNotification removes it.
			notification.flags = Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
			
			notification(db, context, notification_manager, notification);
		}
	}

	private static void notification(SQLiteDatabase db, Context context , NotificationManager notification_manager, Notification notification) {
		Resources res = context.getResources();
		NumberFormat currencyFormatter = Locale.getCurrencyFormatter();

		CharSequence contentTitle = context.getString(R.string.app_name);
		Totals t = getTotals(db);
		String numberOfItems = res.getQuantityString(R.plurals.checkout_number_of_items_end, t.numberOfItems, t.numberOfItems);
		
		String total = new StringBuilder(res.getString(R.string.checkout_total_price)).append(" ").append(currencyFormatter.format(t.totalPrice)).toString();
		
		CharSequence contentText = new StringBuilder(numberOfItems).append(", ").append(total).toString();
		
		Intent notificationIntent = new Intent(context, Barometer.class);
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		notificationIntent.putExtra("tabToOpen", Barometer.ORDER_TAB_POSITION);
		
		// FLAG_UPDATE_CURRENT refreshes the extras of an existing PendingIntent with request code
		// 0.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
		// The fixed ORDER_NOTIFICATION id makes each call replace the previous notification.
		notification_manager.notify(ORDER_NOTIFICATION, notification);
		
	}

	private static void finishNotification(NotificationManager notification_manager) {
		notification_manager.cancel(ORDER_NOTIFICATION);	
		
	}

	public static boolean isOrderEmpty(SQLiteDatabase db) {
		boolean isEmpty = false;
	    Cursor c = db.rawQuery("SELECT COUNT(1) FROM CURRENT_ORDER", null);
	    c.moveToFirst();
	    if (c.getInt(0)==0)
	    	isEmpty =true;
	    c.close();
	    
	    return isEmpty;
	}
}
