/*
 * Shows the stock list of items from the local database in a filterable, scrollable list, and
 * routes taps, long presses and menu choices to item dialogs, the item editor, order creation and
 * deletion. StockAdapter binds cursor rows to list rows and also acts as the list's click, scroll
 * and filter-text listener, so typing in the search box re-queries the database through the
 * adapter's filter. The activity owns one writable database opened in onCreate and closed in
 * onDestroy, and every query, dialog and delete uses it. The tapped item's id is kept in
 * _itemIdPushed between the click, the dialog's creation and its dismissal.
 */
package com.renrotor.barometer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.Filterable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.text.NumberFormat;

public class StockActivity extends PhotoLoaderActivity implements
		DialogInterface.OnDismissListener {
	/**
	 * Dialog id passed to showDialog and removeDialog for the per-item dialog.
	 */
	public static final int ITEM_DIALOG = 0;
	/**
	 * Request code for the editor, used both for creating a new item and for editing an existing
	 * one; onActivityResult handles both the same way.
	 */
	private static final int EDITOR_CREATE_ITEM = 3;
	Context _context;
	private StockAdapter _stockAdapter;
	private CurrentDatabase _currentDb;
	private SQLiteDatabase _db;
	ItemDialog _itemDialog;
	/**
	 * Set by the adapter's onItemClick, then read by onCreateDialog to load the item and by
	 * onDismiss to pass the id to the editor.
	 */
	public long _itemIdPushed;
	Item _lastItemEdited;
	GoogleAnalyticsTracker _tracker;
	/**
	 * True while the filter box frame is shown; openSearchBox sets it and the back key in
	 * onKeyDown clears it.
	 */
	private boolean _isSearchVisible = false;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.stock);
		_context = this;
		_tracker = Analytics.getTracker(this);
		EditText et = (EditText) findViewById(R.id.stock_filter_box);

		_currentDb = new CurrentDatabase(this);
		// Kept open for the activity's whole life and shared by the adapter's filter queries and
		// all item and order operations.
		_db = _currentDb.getWritableDatabase();

		// The first cursor uses whatever text the filter box already holds, sorted alphabetically.
		Cursor c = ItemManager.getCursorForView(_db, et.getText().toString(),
				true, PreferencesActivity.ORDERBY_ALPHABETHICAL);
		// The activity takes over the cursor's lifecycle; changeCursor later stops managing it
		// before it is replaced.
		startManagingCursor(c);
		_stockAdapter = new StockAdapter(this, c);
		ListView listView = (ListView) findViewById(R.id.item_list);
		listView.setAdapter(_stockAdapter);
		listView.setOnItemClickListener(_stockAdapter);
		listView.setOnScrollListener(_stockAdapter);
		registerForContextMenu(listView);

		// Each edit of the filter box reaches the adapter's afterTextChanged, which starts a
		// filtered query.
		et.addTextChangedListener(_stockAdapter);
		Button stock_delete_searchbox_button = (Button) findViewById(R.id.stock_delete_searchbox_button);
		stock_delete_searchbox_button
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						((EditText) StockActivity.this
								.findViewById(R.id.stock_filter_box))
								.setText("");
					}
				});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Picks up changes made in the editor or elsewhere while this activity was not in front.
		_stockAdapter.getCursor().requery();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// clean up cursors and db
		_stockAdapter.changeCursor(null);
		// The adapter's cursor is detached and closed above before its database is closed here.
		_db.close();
		_db = null;
		_currentDb.close();

	}

	/**
	 * A new ItemDialog is built on every call. Because onDismiss removes the dialog, the next
	 * showDialog always comes back here and loads the currently pushed item id.
	 */
	public Dialog onCreateDialog(int id) {
		_itemDialog = new ItemDialog(this, _db);
		_itemDialog.setItemId(_itemIdPushed);
		_itemDialog.startCustomDialog();
		switch (id) {
		case ITEM_DIALOG:
			_itemDialog.setOwnerActivity(this);
			_itemDialog.setOnDismissListener(this);
			break;
		}
		return _itemDialog;
	}

	/**
	 * Reads the action the user picked in the dialog and reacts after it has closed.
	 */
	public void onDismiss(DialogInterface itemDialog) {
		int action = ((ItemDialog) itemDialog).getAction();
		// EDIT opens the editor for the pushed item. REMOVE means the item changed in the dialog.
		// Any other value just closes the dialog.
		switch (action) {
		case ItemDialog.EDIT:
			// open the editor for the pushed item
			Intent i = new Intent(this, ItemEditorActivity.class);
			i.putExtra("ITEMID", _itemIdPushed);
			startActivityForResult(i, EDITOR_CREATE_ITEM);
			break;
		case ItemDialog.REMOVE:
			// item changed, refresh the list
			_stockAdapter.getCursor().requery();
			break;
		default:
			break;
		}
		// Drops the cached dialog so the next tap builds a fresh one for the newly tapped item.
		removeDialog(ITEM_DIALOG);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.stock_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only unknown menu items fall through to the superclass; the known ones are reported as
		// handled.
		boolean isHandled = true;
		switch (item.getItemId()) {
		case R.id.option_settings:
			Intent i = new Intent(this, PreferencesActivity.class);
			startActivity(i);
			break;
		case R.id.option_search:
			openSearchBox();
			break;
		case R.id.create_new_item:
			Intent intent = new Intent(this, ItemEditorActivity.class);
			// No ITEMID extra is sent, unlike the EDIT path in onDismiss.
			startActivityForResult(intent, EDITOR_CREATE_ITEM);
			break;
		default:
			isHandled = super.onOptionsItemSelected(item);
			break;

		}
		return isHandled;
	}

	/**
	 * A printable, non-system key pressed while the box is hidden opens the box and forwards that
	 * same key to the edit text, so typing "a" on the list shows the box with "a" already in it.
	 */
	public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
		boolean isHandled = true;
		// filter if searchbox is visible
		if (!event.isSystem() && event.isPrintingKey() && !_isSearchVisible) {
			openSearchBox();
			isHandled = findViewById(R.id.stock_filter_box).onKeyDown(keyCode,
					event);
		}
		// open search box if keycode = search and we have no repeat count
		else if (keyCode == KeyEvent.KEYCODE_SEARCH
				&& event.getRepeatCount() == 0) {
			openSearchBox();
		}
		// close search box on back key
		else if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0 && _isSearchVisible) {
			FrameLayout stock_searchBox_fl = (FrameLayout) findViewById(R.id.filter_box_frame);
			stock_searchBox_fl.setVisibility(View.GONE);
			TextView searchbox_tv = (TextView) findViewById(R.id.stock_filter_box);
			// Clearing the text fires afterTextChanged, which re-filters with an empty constraint
			// and restores the full list.
			searchbox_tv.setText("");
			_isSearchVisible = false;
		} else {
			isHandled = super.onKeyDown(keyCode, event);
		}

		return isHandled;
	}

	/**
	 * Shows the filter frame, focuses it and asks for the soft keyboard. The text is cleared only
	 * when the box was hidden before, so a second call keeps what the user typed.
	 */
	private void openSearchBox() {
		// If we're filtering, we only move focus onto the filtering edit
		// text,
		// we don't want to open the default search.
		FrameLayout stock_searchBox_fl = (FrameLayout) findViewById(R.id.filter_box_frame);
		stock_searchBox_fl.setVisibility(View.VISIBLE);
		stock_searchBox_fl.requestFocus();
		EditText editText = (EditText) findViewById(R.id.stock_filter_box);
		if (!_isSearchVisible) {
			editText.setText("");
		}

		InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		mgr.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
		_isSearchVisible = true;
	}

	/**
	 * Returning false suppresses the system search UI; the search key is handled in onKeyDown
	 * instead.
	 */
	public boolean onSearchRequested() {
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case EDITOR_CREATE_ITEM:
				// The editor returns the saved item's id; 0 is used if the extra is absent.
				long id = intent.getLongExtra("ITEMID", 0);

				_lastItemEdited = ItemManager.getItem(_db, id);
				// Scans an alphabetical, unfiltered cursor row by row to find the list index of
				// the edited item; if no row matches, currentSelection stays 0.
				Cursor c = ItemManager.getCursorForView(_db, null, true, PreferencesActivity.ORDERBY_ALPHABETHICAL);
				c.moveToFirst();
				int count = 0;
				int currentSelection = 0;
				while (!c.isAfterLast()) {
					int itemId = ItemManager.loadItemIdFromCursor(c);
					if (itemId == _lastItemEdited.getId()) {
						currentSelection = count;
						break;
					}
					c.moveToNext();
					count++;
				}
				c.close();

				final ListView listView = (ListView) findViewById(R.id.item_list);
				final int position = currentSelection;
				// Posted so it runs after the list has laid out its rows. It centres the item:
				// with first visible 10 and last 17, count is 7 and center is 3, so item 20 is
				// selected as 17; small positions clamp at 0.
				listView.post(new Runnable() {
					public void run() {
						int currentSelection = position;
						int count = listView.getLastVisiblePosition()
								- listView.getFirstVisiblePosition();
						if (count > 0) {
							int center = (int) Math.floor(count / 2.0);
							currentSelection = Math.max(0, currentSelection
									- center);
						}
						listView.setSelection(currentSelection);
					}
				});
				break;
			default:
				break;
			}
		}
	}

	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.stock_context_menu, menu);
	}

	public boolean onContextItemSelected(MenuItem menuItem) {
		boolean isHandled = true;
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuItem
				.getMenuInfo();
		switch (menuItem.getItemId()) {
		case R.id.stock_add_item:
			// info.id is the long-pressed row's id, so the item is added to an order with quantity
			// 1.
			OrderManager.createOrder(_db, info.id, 1);
			Item item = ItemManager.getItem(_db, info.id);
			String toastMsg = new StringBuilder(
					getString(R.string.toast_msg_adding)).append(" ").append(
					item.getName()).toString();
			Toast toast = Toast.makeText(this, toastMsg, Toast.LENGTH_SHORT);
			toast.show();
			_tracker.trackEvent(Analytics.ORDER_CATEGORY, Analytics.ORDER_ADD_ITEM_EVENT, "", 1);
			break;
		case R.id.stock_delete_item:

			AlertDialog.Builder del_confirmation_builder = new AlertDialog.Builder(
					this);
			// The item is loaded before the dialog is shown, so the confirm button deletes exactly
			// this object.
			final Item item2del = ItemManager.getItem(_db, info.id);
			int remove_message = R.string.dialog_remove_item;
			// A different warning is shown when the item already appears in an order.
			if (OrderManager.existsItemInOrder(_db, info.id)) {
				remove_message = R.string.dialog_remove_item_inspiteof;
			}
			del_confirmation_builder
					.setTitle(R.string.dialog_remove_item_title)
					.setMessage(remove_message)
					.setCancelable(false)
					.setPositiveButton(android.R.string.yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									ItemManager.deleteItem(_db, item2del);
									// Refreshes the list so the deleted row disappears.
									_stockAdapter.getCursor().requery();
									_tracker.trackEvent(Analytics.ITEM_CATEGORY,
											Analytics.DELETE_ITEM_EVENT, item2del.getName(), 0);
								}
							})
					.setNegativeButton(android.R.string.no,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									// do nothing
								}
							});
			AlertDialog del_confirmation = del_confirmation_builder.create();
			del_confirmation.show();
			break;
		default:
			isHandled = super.onContextItemSelected(menuItem);
			break;
		}
		return isHandled;
	}

	/**
	 * Binds item rows to list views and serves as the list's click, scroll and text listener;
	 * filtered cursors come from runQueryOnBackgroundThread and replace the current one through
	 * changeCursor.
	 */
	public class StockAdapter extends CursorAdapter implements
			AdapterView.OnItemClickListener, TextWatcher, Filterable,
			AbsListView.OnScrollListener {
		Cursor _cursor;
		private Activity _activity;

		StockAdapter(Activity activity, Cursor c) {
			super(activity, c);
			_cursor = c;
			_activity = activity;
		}

		@Override
		public void bindView(View v, Context context, Cursor c) {
			// Relies on the ViewHolder tag that newView attached to every row it inflated.
			ViewHolder vh = (ViewHolder) v.getTag();
			Item item = ItemManager.loadItemFromCursor(c);

			vh.name.setText(item.getName());
			NumberFormat currencyFormatter = Locale.getCurrencyFormatter();
			// A price of exactly zero leaves the price text empty instead of showing a formatted
			// zero.
			if (item.getPrice() == 0) {
				vh.price.setText("");
			} else {
				vh.price.setText(new StringBuilder(
						getString(R.string.price_dialog)).append(" ").append(
						currencyFormatter.format(item.getPrice())).toString());
			}
			// The photo loader comes from PhotoLoaderActivity and is paused or resumed by
			// onScrollStateChanged.
			getPhotoLoader().loadPhoto(vh.icon, item);
			if (item.isNew()) {
				vh.newIcon.setVisibility(View.VISIBLE);
			} else {
				// INVISIBLE keeps the icon's space, so rows stay aligned whether or not the item
				// is new.
				vh.newIcon.setVisibility(View.INVISIBLE);
			}
		}

		@Override
		public View newView(Context context, Cursor c, ViewGroup parent) {
			View v = LayoutInflater.from(context).inflate(
					R.layout.stock_list_item, parent, false);
			ViewHolder vh = new ViewHolder();
			vh.name = (TextView) v.findViewById(R.id.item_name);
			vh.price = (TextView) v.findViewById(R.id.item_price);
			vh.icon = (ImageView) v.findViewById(R.id.item_icon);
			vh.newIcon = (ImageView) v.findViewById(R.id.new_icon);
			v.setTag(vh);

			return v;
		}

		@Override
		public void changeCursor(Cursor cursor) {
			// The replaced cursor is closed here, so the activity must stop managing it
			_activity.stopManagingCursor(getCursor());
			super.changeCursor(cursor);
		}

		@Override
		public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
			Cursor c;
			if (getFilterQueryProvider() != null) {
				c = getFilterQueryProvider().runQuery(constraint);
			} else {
				c = ItemManager.getCursorForView(_db, String
						.valueOf(constraint), true, PreferencesActivity.ORDERBY_ALPHABETHICAL);
				_activity.startManagingCursor(c);
			}

			return c;
		}

		public void afterTextChanged(Editable s) {
			// The filter runs the query off the main thread and then swaps the resulting cursor
			// into the adapter.
			getFilter().filter(s);
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		public void onItemClick(AdapterView<?> adapter, View v, int position,
				long id) {
			// Stores the row id before showDialog, which calls onCreateDialog and reads this
			// value.
			_itemIdPushed = id;
			_activity.showDialog(ITEM_DIALOG);
		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}

		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
		}

		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// don't load photos while flinging
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
				getPhotoLoader().pause();
			} else {
				// Any state other than a fling, including idle and touch scrolling, lets photo
				// loading continue.
				getPhotoLoader().resume();
			}
		}
	}

	/**
	 * Holds a row's child views so binding does not look them up again on every scroll.
	 */
	private static class ViewHolder {
		TextView name;
		TextView price;
		ImageView icon;
		ImageView newIcon;
	}
}
