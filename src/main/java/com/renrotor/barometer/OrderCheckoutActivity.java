/*
 * Shows the current order for checkout as an expandable list. Each group row is an item with its
 * units and line total, and each child row is one dated order entry for that item. onCreate opens
 * a writable database and fills the header, footer and total-price button from OrderManager
 * totals. It then binds an adapter whose groups come from getCursorForCheckoutGroup and whose
 * children come from getCursorForCheckoutChild. Every row button writes to the database through
 * OrderManager and then calls updateCheckout, which requeries and redraws. onResume refreshes and
 * starts the header animations, onPause stops them, and onDestroy closes the database.
 */
package com.renrotor.barometer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CursorTreeAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Date;

public class OrderCheckoutActivity extends PhotoLoaderActivity {

	public static final String ns = Context.NOTIFICATION_SERVICE;
	public static final int ORDER_NOTIFICATION = 1;
	
	private ExpandableListView _expandableListView = null;
	private Button _checkoutButton;
	private CurrentDatabase _currentDb;
	/**
	 * One writable handle is shared by onCreate, the adapter, every row listener and FinishOrder;
	 * it stays open until onDestroy closes it.
	 */
	private SQLiteDatabase _db;
	private OrderCheckoutAdapter _orderCheckoutAdapter = null;
	
	GoogleAnalyticsTracker _tracker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		_currentDb = new CurrentDatabase(this);
		_db = _currentDb.getWritableDatabase();
		
		Resources res = getResources();
		
		// Totals are read once here for the first render; later changes are shown by
		// setHeaderAndFooter, which reads them again.
		OrderManager.Totals totals = OrderManager.getTotals(_db);
		
		setContentView(R.layout.order_checkout);
		
		String startDate, endDate, price;
		
		_tracker = Analytics.getTracker(this);
		
		// A null bundle means a fresh start rather than a recreation such as a rotation, so the
		// page view is logged once per real visit.
		if (savedInstanceState == null) {
			_tracker.trackPageView(Analytics.CHECKOUT_PAGE);
		}
		
		NumberFormat currencyFormatter = Locale.getCurrencyFormatter();
		DateFormat dateFormatter = Locale.getDateTimeFormatter();
		
		// Both dates are needed for a range; if either is null, start and end both show the
		// current time, so the header reads as a single moment.
		if (totals.olderDate != null && totals.newerDate != null) {
			startDate = dateFormatter.format(totals.olderDate);
			endDate = dateFormatter.format(totals.newerDate);
		} else {
			startDate = dateFormatter.format(new Date());
			endDate = startDate;
		}
		
		price = res.getString(R.string.checkout_total_price) + " " + currencyFormatter.format(totals.totalPrice);	
		((TextView) this.findViewById(R.id.checkout_total_price)).setText(price);

		// Inflated with no parent because the list adopts it through addHeaderView; once attached,
		// its views are also reachable through this.findViewById, which setHeaderAndFooter relies
		// on.
		View header = LayoutInflater.from(this).inflate(R.layout.order_checkout_header, null, false);		
		
		((TextView) header.findViewById(R.id.checkout_header_from_date)).setText(startDate);
		((TextView) header.findViewById(R.id.checkout_header_to_date)).setText(endDate);
	
		
		View footer = LayoutInflater.from(this).inflate(R.layout.order_checkout_footer, null, false);		
		
		// The count is passed twice: once to pick the plural form (1 takes the "one" form, 3 the
		// "other" form) and once as the format argument.
		String numberOfItemsEnd = res.getQuantityString(R.plurals.checkout_number_of_items_end, totals.numberOfItems, totals.numberOfItems);
		((TextView) footer.findViewById(R.id.checkout_footer_number_of_items)).setText(numberOfItemsEnd);
		
		String numberOfItemsBegin = res.getQuantityString(R.plurals.checkout_number_of_items_begin, totals.numberOfItems, totals.numberOfItems);
		((TextView) header.findViewById(R.id.checkout_header_items_list)).setText(numberOfItemsBegin);		

		Cursor c = OrderManager.getCursorForCheckoutGroup(_db);
		// The activity manages this cursor across its lifecycle; updateCheckout later requeries
		// the same instance through the adapter.
		startManagingCursor(c);
			
		_expandableListView = (ExpandableListView) this.findViewById(R.id.list);
		_orderCheckoutAdapter = new OrderCheckoutAdapter(c, this);
		// Header and footer are added before setAdapter, since older Android versions reject
		// addHeaderView after an adapter is set.
		_expandableListView.addHeaderView(header);
		_expandableListView.addFooterView(footer);
		_expandableListView.setAdapter(_orderCheckoutAdapter);
		
		// The total-price text view doubles as the checkout button, so tapping the total starts
		// the finish-order dialog.
		_checkoutButton = (Button) this.findViewById(R.id.checkout_total_price);
		_checkoutButton.setOnClickListener(new FinishOrder(this));
	}
		
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.order_menu, menu);
	    return true;
	}
	
	@Override 
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle item selection
	    switch (item.getItemId()) {	        
	        case R.id.option_settings:
	        	Intent prefsIntent = new Intent(this, PreferencesActivity.class);
	        	startActivity(prefsIntent);
	        	return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
	
	/**
	 * Shared refresh path that every row button and the dialog's confirm step run after changing
	 * the database; it also runs on each resume.
	 */
	public void updateCheckout() {		
		Cursor c = _orderCheckoutAdapter.getCursor();
		// Requerying the group cursor makes the adapter rebuild its groups, and its child cursors
		// are fetched again through getChildrenCursor.
		c.requery();
		
		setHeaderAndFooter();

		// With no groups left, the list and button are hidden and the empty-state views are shown;
		// the else branch restores the normal layout.
		if (c.getCount() == 0) {
			this.findViewById(R.id.cobweb).setVisibility(View.VISIBLE);
			this.findViewById(R.id.order_checkout_list_no_items).setVisibility(View.VISIBLE);
			_expandableListView.setVisibility(View.GONE);
			_checkoutButton.setVisibility(View.GONE);
		} else {
			this.findViewById(R.id.cobweb).setVisibility(View.GONE);
			this.findViewById(R.id.order_checkout_list_no_items).setVisibility(View.GONE);
			_expandableListView.setVisibility(View.VISIBLE);
			_checkoutButton.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Repeats onCreate's text setup from fresh totals, but it finds the header and footer views
	 * through the activity because they are already inside the list.
	 */
	private void setHeaderAndFooter() {		
		String startDate, endDate, price;
		Resources res = _expandableListView.getResources();
		
		OrderManager.Totals totals = OrderManager.getTotals(_db);
		
		NumberFormat currencyFormatter = Locale.getCurrencyFormatter();
		DateFormat dateFormatter = Locale.getDateTimeFormatter();
		
		if (totals.olderDate != null && totals.newerDate != null) {
			startDate = dateFormatter.format(totals.olderDate);
			endDate = dateFormatter.format(totals.newerDate);
		} else {
			startDate = dateFormatter.format(new Date());
			endDate = startDate;
		}
		
		price = res.getString(R.string.checkout_total_price) + " " + currencyFormatter.format(totals.totalPrice);	
		((TextView) this.findViewById(R.id.checkout_total_price)).setText(price);
		
		((TextView) this.findViewById(R.id.checkout_header_from_date)).setText(startDate);
		((TextView) this.findViewById(R.id.checkout_header_to_date)).setText(endDate);
	
		String numberOfItemsEnd = res.getQuantityString(R.plurals.checkout_number_of_items_end, totals.numberOfItems, totals.numberOfItems);
		((TextView) this.findViewById(R.id.checkout_footer_number_of_items)).setText(numberOfItemsEnd);
		
		String numberOfItemsBegin = res.getQuantityString(R.plurals.checkout_number_of_items_begin, totals.numberOfItems, totals.numberOfItems);
		((TextView) this.findViewById(R.id.checkout_header_items_list)).setText(numberOfItemsBegin);
		
		_expandableListView.refreshDrawableState();
		_checkoutButton.refreshDrawableState();
	}
	
	/**
	 * Adapts the two-level cursor: each group cursor row loads an Item, and the children come from
	 * a separate query per group.
	 */
	private class OrderCheckoutAdapter extends CursorTreeAdapter {

		public OrderCheckoutAdapter(Cursor cursor, Context context) {
			super(cursor, context);
		}

		@Override
		protected void bindChildView(View view, Context context, Cursor cursor,
				boolean isLastChild) {
			
			// The holder was attached in newChildView, so the lookups happen once per inflated
			// view rather than on every bind.
			ChildViewHolder v = (ChildViewHolder) view.getTag();
			
			Date date = CurrentDatabase.convertSQLiteToJavaDate(cursor.getString(cursor.getColumnIndex("date")));
			int units = cursor.getInt(cursor.getColumnIndex("units"));
			double itemPrice = cursor.getDouble(cursor.getColumnIndex("price"));
			// Captured as final for the listeners below; they are set again on each bind because
			// recycled views must act on the row now shown.
			final String orderId = cursor.getString(cursor.getColumnIndex("_id"));			
			
			// set strings
			DateFormat dateFormatter = Locale.getDateTimeFormatter();
			NumberFormat integerFormatter = Locale.getIntegerFormatter();
			NumberFormat currencyFormatter = Locale.getCurrencyFormatter();
			
			StringBuilder sbr = new StringBuilder();
			String unitsText = integerFormatter.format(units);
			sbr.append(dateFormatter.format(date));
			sbr.append("\n");
			sbr.append(unitsText);
			sbr.append(" x ");
			sbr.append(currencyFormatter.format(itemPrice));
			sbr.append(" = ");
			// The line total is computed here, not read from the database, for example 3 x 2.50 =
			// 7.50.
			sbr.append(currencyFormatter.format(units * itemPrice));
			v.date_and_price.setText(sbr.toString());

			v.plusButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A delta of 1 adds a unit to this order entry; the minus listener passes -1.
					OrderManager.modifyOrder(_db, orderId, 1L);
					updateCheckout();
				}
            });
			
			v.minusButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					OrderManager.modifyOrder(_db, orderId, -1L);
					updateCheckout();
				}
            });
			
			v.deleteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Deletion takes a numeric id, so the _id string captured above is parsed back
					// to a long.
					OrderManager.deleteOrder(_db, Long.parseLong(orderId));
					updateCheckout();
				}
            });
									
		}

		@Override
		protected void bindGroupView(View view, Context context, Cursor cursor,
				boolean isExpanded) {

			GroupViewHolder v = (GroupViewHolder) view.getTag();
			
			// The item comes from the current group cursor row; the listeners below keep its id
			// for later clicks.
			final Item item = ItemManager.loadItemFromCursor(cursor);
			final int units = cursor.getInt(cursor.getColumnIndex("units"));
			
			v.text.setText(item.getName());

			final NumberFormat currencyFormatter = Locale.getCurrencyFormatter();
			final NumberFormat integerFormatter = Locale.getIntegerFormatter();
			
			StringBuilder sbr = new StringBuilder();
			sbr.append(integerFormatter.format(units));
			sbr.append(" x ");
			sbr.append(currencyFormatter.format(item.getPrice()));
			sbr.append(" = ");
			sbr.append(currencyFormatter.format(item.getPrice() * units));
			v.price.setText(sbr.toString());

			// Load the item's photo into the icon.
			getPhotoLoader().loadPhoto(v.icon, item);
			
			v.minusGroupButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {						
					// Group buttons act by item id across all of that item's entries: this one
					// removes one unit, and the cross removes every entry.
					OrderManager.deleteOneItem(_db, item.getId());
					updateCheckout();
				}
            });
			
			v.deleteGroupButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {						
					OrderManager.deleteEntriesForItem(_db, item.getId());
					updateCheckout();
				}
            });
		
		}

		@Override
		protected Cursor getChildrenCursor(Cursor groupCursor) {
			
			// Called by CursorTreeAdapter for each group to get that group's child rows.
			return OrderManager.getCursorForCheckoutChild(_db, groupCursor);
			
		}

		@Override
		protected View newChildView(Context context, Cursor cursor,
				boolean isLastChild, ViewGroup parent) {
			
			// Inflated against the parent without attaching, so the layout parameters apply while
			// the adapter keeps control of insertion.
			final View v = LayoutInflater.from(context).inflate(R.layout.order_checkout_child_item, parent, false);
			ChildViewHolder cvh = new ChildViewHolder();
			cvh.date_and_price = (TextView) v.findViewById(R.id.checkout_child_date_and_price);
			cvh.plusButton = (ImageButton) v.findViewById(R.id.checkout_plus_button);
			cvh.minusButton = (ImageButton) v.findViewById(R.id.checkout_minus_button);
			cvh.deleteButton = (ImageButton) v.findViewById(R.id.checkout_cross_button);
			v.setTag(cvh);
			
			return v;
		}

		@Override
		protected View newGroupView(Context context, Cursor cursor,
				boolean isExpanded, ViewGroup parent) {
			
			final View v = LayoutInflater.from(context).inflate(R.layout.order_checkout_group_item, parent, false);
			GroupViewHolder gvh = new GroupViewHolder();
			gvh.text = (TextView) v.findViewById(R.id.checkout_group_name);
			gvh.icon = (ImageView) v.findViewById(R.id.checkout_group_icon);
			gvh.price = (TextView) v.findViewById(R.id.checkout_group_price);
			gvh.minusGroupButton = (ImageButton) v.findViewById(R.id.checkout_group_minus);
			gvh.deleteGroupButton = (ImageButton) v.findViewById(R.id.checkout_group_cross);
			v.setTag(gvh);
			
			return v;
		}

	}

	/**
	 * Holds the group row views found once in newGroupView and reused by bindGroupView.
	 */
	private static class GroupViewHolder {
		TextView text;
		ImageView icon;
		TextView price;
		ImageButton minusGroupButton;
		ImageButton deleteGroupButton;
	}

	/**
	 * Holds the child row views found once in newChildView and reused by bindChildView.
	 */
	private static class ChildViewHolder {
		TextView date_and_price;
		ImageButton plusButton;
		ImageButton minusButton;
		ImageButton deleteButton;
	}

	/**
	 * Serves as both the button listener, which only opens the dialog, and the dialog's positive
	 * listener, which does the clearing; so no data changes until the user confirms.
	 */
	private class FinishOrder implements View.OnClickListener, DialogInterface.OnClickListener {

		Activity _activity;
		
		FinishOrder(Activity activity) {
			_activity = activity;
		}
		
	    void showConfirmationDialog() {
	    	new AlertDialog.Builder(_activity)
	    		.setIcon(android.R.drawable.ic_dialog_alert)
	    		.setTitle(R.string.dialog_checkout_finish_order_title)
	    		.setMessage(R.string.dialog_checkout_finish_order)
	    		.setPositiveButton(android.R.string.yes, this)
	    		.setNegativeButton(android.R.string.no, null)
	    		.show();
	    }

		@Override
		public void onClick(View v) {
			
			showConfirmationDialog();
			
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			
			// Clears the order, clears new-item flags, then recomputes item positions using the
			// ordering stored under "order_method", with ORDERBY_DEFAULT as the fallback.
			OrderManager.clearOrder(_db);		
			ItemManager.clearNewItems(_db);
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(_activity);
			ItemManager.updateTemporalPosition(_db, Integer.parseInt(sharedPreferences.getString("order_method", PreferencesActivity.ORDERBY_DEFAULT)));
			
			_tracker.trackEvent(Analytics.ORDER_CATEGORY, Analytics.ORDER_CHECKOUT_EVENT, "", 0);			
			
			// Refreshing after the clear shows the empty-state view, because the group cursor then
			// has no rows.
			updateCheckout();

		}
	}	
	
	/**
	 * The four header images each have an AnimationDrawable background; true starts all four and
	 * false stops all four.
	 */
	public void animation(boolean start) {
		
		final ImageView androidEntering = (ImageView) this.findViewById(R.id.checkout_header_anim_entering);
		final AnimationDrawable androidEnteringAnimation = (AnimationDrawable) androidEntering.getBackground();
		final ImageView androidExiting = (ImageView) this.findViewById(R.id.checkout_header_anim_exiting);
		final AnimationDrawable androidExitingAnimation = (AnimationDrawable) androidExiting.getBackground();
		final ImageView androidWaving = (ImageView) this.findViewById(R.id.checkout_header_anim_waving);
		final AnimationDrawable androidWavingAnimation = (AnimationDrawable) androidWaving.getBackground();
		final ImageView androidLooking = (ImageView) this.findViewById(R.id.checkout_header_anim_looking);
		final AnimationDrawable androidLookingAnimation = (AnimationDrawable) androidLooking.getBackground();

		if (start) {
			// Starting is posted to each view's queue so it runs after the view is attached and
			// laid out; a direct start during resume may not animate.
			androidEntering.post(new Runnable() {
				public void run() {
					androidEnteringAnimation.start();
				}
			});
			androidExiting.post(new Runnable() {
				public void run() {
					androidExitingAnimation.start();
				}
			});
			androidWaving.post(new Runnable() {
				public void run() {
					androidWavingAnimation.start();
				}
			});
			androidLooking.post(new Runnable() {
				public void run() {
					androidLookingAnimation.start();
				}
			});
		} else {
			// Stopping needs no deferral and takes effect immediately.
			androidEnteringAnimation.stop();
			androidExitingAnimation.stop();
			androidWavingAnimation.stop();
			androidLookingAnimation.stop();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Refreshing on every resume picks up order changes made while another screen, such as
		// settings, was in front.
		updateCheckout();
		animation(true);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		animation(false);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// The database handle is closed before the helper that opened it.
		_db.close();
		_currentDb.close();
	}
}
