/*
 * Shows the bar's items in a grid where a tap opens an order dialog, a long press adds one unit
 * directly, and typed text filters the grid. When started to configure a widget, a tap instead
 * stores that item for the widget and finishes. onCreate opens one writable database that the
 * adapter, dialog and widget code share until onDestroy. BarAdapter serves as the grid's data
 * source and as its click, long-click, scroll and text listener. After each order action,
 * getNewCursor decides whether the grid gets a new cursor, because the cached realtime or ordering
 * preference changed, or only a requery of the current one.
 */
package com.renrotor.barometer;

import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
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
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

public class BarActivity extends PhotoLoaderActivity implements DialogInterface.OnDismissListener{
	
	/**
	 * Dialog id passed to showDialog and handled in onCreateDialog.
	 */
	public static final int BAR_ORDER_DIALOG = 0;
	public static final int ORDER_NOTIFICATION = 1;
	public static final String ns = Context.NOTIFICATION_SERVICE;
	
	
	private boolean _isSearchVisible = false;
	private CurrentDatabase _currentDb;
	private SQLiteDatabase _db;
	private BarAdapter _adapter;
	private long _itemIdPushed;
	
	/**
	 * Preference values the current cursor was built with; getNewCursor compares them against the
	 * stored preferences.
	 */
	private boolean _realtimeOrder;
	private int _orderMethod;
	
	Typeface _erasdust = null;
	
	/**
	 * Set only when the activity was launched with the widget-configure action and extras; it
	 * switches tap handling and the options menu.
	 */
	boolean _configuringWidget = false;
	int _widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

	GoogleAnalyticsTracker _tracker;

	/**
	 * Rebuilds the cursor, using the current filter text, only when the realtime flag or the order
	 * method differs from the cached values, and updates the cache first. For example, cached
	 * method 0 with stored "1" returns a new cursor, while identical values return null and
	 * callers requery instead.
	 */
	private Cursor getNewCursor(){
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(BarometerApp.getContext());
		boolean realtimeOrder = preferences.getBoolean("realtime_mode", false);
		// The order method is stored as a string; a non-numeric value makes parseInt throw
		// NumberFormatException.
		int newOrderMethod = Integer.parseInt(preferences.getString("order_method", PreferencesActivity.ORDERBY_DEFAULT));
		Cursor c;
		if (_realtimeOrder == realtimeOrder && _orderMethod == newOrderMethod){
			c = null;
		}
		else {
			_realtimeOrder = realtimeOrder;
			_orderMethod = newOrderMethod;
			EditText et = (EditText)findViewById(R.id.filter_box);
			c = ItemManager.getCursorForView(_db,et.getText().toString());
		}
		return c;
	}
	

	
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bar);
        
        _tracker = Analytics.getTracker(this);
        
        _currentDb = new CurrentDatabase(this); 
        // This connection stays open until onDestroy and is shared by the adapter, the order
        // dialog and the widget-configuration path.
        _db = _currentDb.getWritableDatabase();
        
        //widget icon configuration
        
        Intent intent = getIntent();
    
        if(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE.equals(intent.getAction())){
        	Bundle extras = intent.getExtras();
        	if(extras!=null){
        		_widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        		_configuringWidget = true;
        		setTitle(R.string.widget_configuration_title);
        		Intent resultValue = new Intent();
        		// Setting RESULT_CANCELED first means that leaving without picking an item makes
        		// the widget host discard the new widget.
        		setResult(RESULT_CANCELED, resultValue);
        		_tracker.trackPageView(Analytics.WIDGET_CONFIGURATION_PAGE);
        	}
        }
        
        EditText et = (EditText)findViewById(R.id.filter_box);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(BarometerApp.getContext());
    	// Seeds the cache, so the first onResume finds no change and requeries instead of building
    	// a second cursor.
    	_realtimeOrder = preferences.getBoolean("realtime_mode", false);
    	_orderMethod = Integer.parseInt(preferences.getString("order_method", PreferencesActivity.ORDERBY_DEFAULT));
        Cursor c = ItemManager.getCursorForView(_db,et.getText().toString());
        // A managed cursor is deactivated and requeried along with the activity's lifecycle.
        startManagingCursor(c);
        _adapter = new BarAdapter(this,c);
        GridView gv = (GridView)findViewById(R.id.BarGrid);
        gv.setAdapter(_adapter);
        gv.setOnItemClickListener(_adapter);
        gv.setOnItemLongClickListener(_adapter);
        gv.setOnScrollListener(_adapter);
        et.addTextChangedListener(_adapter);
        Button deleteSearchboxButton = (Button)findViewById(R.id.delete_searchbox_button);
        // Clearing the text fires afterTextChanged, which refilters the grid back to the full
        // list.
        deleteSearchboxButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((EditText)findViewById(R.id.filter_box)).setText("");
			}
		});

    }	
    
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	// Lets a recreated order dialog refer to the same item after the activity is rebuilt.
    	outState.putLong("_itemIdPushed", _itemIdPushed);
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    	// Read before super, which recreates the order dialog for this item
    	_itemIdPushed = savedInstanceState.getLong("_itemIdPushed");
    	super.onRestoreInstanceState(savedInstanceState);
    }
    
    @Override
    public Dialog onCreateDialog(int id){
    	// A new dialog is built on each call and reads _itemIdPushed, so that field must be set
    	// before showDialog.
    	_barOrderDialog = new BarOrderDialog(this, _db);
    	_barOrderDialog.setItemId(_itemIdPushed);
    	_barOrderDialog.startCustomDialog();
    	
    	switch(id){
		case BAR_ORDER_DIALOG:
			_barOrderDialog.setOnDismissListener(this);
			break;
    	}
    	
    	
    	return _barOrderDialog;
    	
    
    }
    /**
     * Latest order dialog; onPause dismisses it.
     */
    BarOrderDialog _barOrderDialog;
    
    
    public void onDismiss(DialogInterface dialog){
    	
    	// Action codes: EDIT opens the editor and ADD adds the chosen count to the order. Any
    	// other code only refreshes the grid.
    	switch(((BarOrderDialog)dialog).getAction()){
    	
    	case BarOrderDialog.EDIT:
    		Intent i = new Intent(this, ItemEditorActivity.class);
    		i.putExtra("ITEMID", _itemIdPushed);
    		startActivity(i);
    		break;
    	case BarOrderDialog.ADD:
    		// The dialog's chosen count is used both for the order and as the event value.
    		OrderManager.createOrder(_db,_itemIdPushed, ((BarOrderDialog)dialog).getCount());
    		_tracker.trackEvent(Analytics.ORDER_CATEGORY, Analytics.ORDER_ADD_ITEM_EVENT, "", ((BarOrderDialog)dialog).getCount());
    		break;
    	}
    	// Removing the dialog makes the next showDialog(BAR_ORDER_DIALOG) build a new one through
    	// onCreateDialog. The new dialog gets the current _itemIdPushed instead of the cached
    	// dialog's item.
    	removeDialog(BAR_ORDER_DIALOG);
    	// The grid is refreshed after every dismissal, so ordered items show their updated state.
    	Cursor c = getNewCursor();
    	if (c != null){
    		startManagingCursor(c);
    		_adapter.changeCursor(c);
    	}
    	else {
    		Cursor adapterCursor = _adapter.getCursor();
    		// Guards against an adapter that currently has no cursor.
    		if (adapterCursor != null) {
    			adapterCursor.requery();
    		}
    	}
    }
    
    //on key down handler...
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	boolean click = true;
    	if(!event.isSystem() && event.isPrintingKey() && !_isSearchVisible){
    		//magic to trigger search and allow the first letter typed
    		openSearchBox();
			// Forwards the same key to the newly shown filter box, so the first typed character
			// lands in it, and returns the box's result.
			click = findViewById(R.id.filter_box).onKeyDown(keyCode, event);
    	}
    	else if(keyCode==KeyEvent.KEYCODE_SEARCH && event.getRepeatCount()==0){
    		openSearchBox();
    	}
    	else if(keyCode==KeyEvent.KEYCODE_BACK && event.getRepeatCount()==0 && _isSearchVisible){
    		findViewById(R.id.filter_box_frame).setVisibility(View.GONE);  
    		((TextView)findViewById(R.id.filter_box)).setText("");
    		_isSearchVisible = false;
    	}
    	else{
    		click = super.onKeyDown(keyCode, event);
    	}	
    	return click;
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // Configuration mode uses its own menu resource.
        if(_configuringWidget)
        	inflater.inflate(R.menu.bar_menu_configuring_widget, menu);
        else
        	inflater.inflate(R.menu.bar_menu, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	
    	boolean click = true;
		switch (item.getItemId()) {
	    case R.id.option_settings:
	    	startActivity(new Intent(this, PreferencesActivity.class));
	        break;
	    case R.id.option_search:
	    	openSearchBox();
	    	break;
	    default:
	    	click = super.onOptionsItemSelected(item);
	    }
	    return click;
	}
    
	private void openSearchBox(){
    	FrameLayout searchBox_fl = ((FrameLayout)findViewById(R.id.filter_box_frame));
    	searchBox_fl.setVisibility(View.VISIBLE);
    	searchBox_fl.requestFocus(); //make sure it has focus
    	EditText editText = ((EditText)findViewById(R.id.filter_box));
    	// Text is cleared only when the box was hidden, so reopening a visible box keeps the
    	// current filter.
    	if(!_isSearchVisible){
    		editText.setText("");
    	}
       	InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
    	mgr.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    	_isSearchVisible= true;
	}
    
    //avoids background search
	@Override
	public boolean onSearchRequested() {
		// Returning false stops the system search UI; the search key opens the inline filter box
		// in onKeyDown.
		return false;
	}
    
    
	@Override
	protected void onResume(){
		super.onResume();
		// Picks up preference changes made while the activity was in the background, otherwise
		// requeries so edits from other screens show.
		Cursor c = getNewCursor();
		if (c != null){
			startManagingCursor(c);
			_adapter.changeCursor(c);
		}
		else {
			_adapter.getCursor().requery();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// If the dialog is showing, dismissing it runs onDismiss, which removes it and refreshes
		// the grid before the activity pauses.
		if (_barOrderDialog != null) {
			_barOrderDialog.dismiss();
		}
	}
	
	@Override
    protected void onDestroy() {
    	super.onDestroy();
    	// The adapter's cursor is closed, and unmanaged through the changeCursor override, before
    	// the database it reads from is closed.
    	_adapter.changeCursor(null);
        _db.close();
        _db = null;
    	_currentDb.close();
    }
    
	
	/**
	 * Delete then insert leaves exactly one row per widget. For example, reconfiguring widget 7
	 * from item 3 to item 5 leaves only (7, 5). The widget is then drawn with that row right away,
	 * and RESULT_OK with the widget id tells the host to keep it.
	 */
	private void setWidgetItemAndFinish(int itemId){
		//remove previous configuration
		_db.delete("WIDGET_ADD", "_id=?", new String[]{String.valueOf(_widgetId)});
		//create new one
		ContentValues row = new ContentValues();
		row.put("_id", _widgetId);
		row.put("item_id", itemId);
		_db.insert("WIDGET_ADD", null, row);
		AppWidgetManager appWidgetManager = AppWidgetManager
				.getInstance(this);
		RemoteViews views = new RemoteViews(getPackageName(),
				R.layout.widget_add);
		AddWidget.updateWidget(this, _widgetId, appWidgetManager, views, _db);
		
		
		Intent resultValue = new Intent();
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, _widgetId);
		setResult(RESULT_OK, resultValue);
		finish();
	}
	
	
	
	/**
	 * Cursor adapter over the item rows that also handles the grid's clicks, long clicks and
	 * scrolling and the filter box's text changes.
	 */
	public class BarAdapter extends CursorAdapter implements AdapterView.OnItemClickListener,AdapterView.OnItemLongClickListener, Filterable, TextWatcher, AbsListView.OnScrollListener
	{

		private BarActivity _barActivity;
		
		public BarAdapter(BarActivity context,
				Cursor c) {

			super(context, c);
			_barActivity = context;
		}
		
		

		/**
		 * Gets the cached child views from the tag set in newView, loads the item from the current
		 * row, and passes the icon view to the photo loader.
		 */
		public void  bindView (View view, Context context, Cursor cursor)
		{
			
			ViewHolder vh = (ViewHolder)view.getTag();
			Item item = ItemManager.loadItemFromCursor(cursor);
			vh.name.setText(item.getName());
			getPhotoLoader().loadPhoto(vh.icon,item);
			
			if (item.isNew()){
				vh.newIcon.setVisibility(View.VISIBLE);
			}
			else {
				// INVISIBLE keeps the badge's space, so every cell keeps the same layout.
				vh.newIcon.setVisibility(View.INVISIBLE);
			}
		}
		
		public View newView (Context context, Cursor cursor, ViewGroup parent)
		{
			View v = LayoutInflater.from(context).inflate(R.layout.bar_grid_item, parent, false);
			ViewHolder vh = new ViewHolder();
			vh.icon = (ImageView)v.findViewById(R.id.grid_image);
			vh.name = (TextView)v.findViewById(R.id.grid_name);
			// The font is loaded from assets for each new cell and stored in the activity field.
			_erasdust = Typeface.createFromAsset(getAssets(), "fonts/erasdust.ttf");
			vh.name.setTypeface(_erasdust);
			vh.name.setTextColor(Color.BLACK);
			vh.newIcon = (ImageView)v.findViewById(R.id.new_icon);
			v.setTag(vh);
			return v;
		}

		@Override
		public void changeCursor(Cursor cursor) {
			// The replaced cursor is closed here, so the activity must stop managing it
			_barActivity.stopManagingCursor(getCursor());
			super.changeCursor(cursor);
		}

		@Override
		public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
			// Called from the filter with the typed text. A FilterQueryProvider takes precedence
			// if one is set; otherwise the items are queried directly and the new cursor is
			// managed. The filter then passes the result to changeCursor, which stops managing and
			// closes the old cursor.
			Cursor c;
			if (getFilterQueryProvider() != null)
			{
				c = getFilterQueryProvider().runQuery(constraint);
			}
			else 
			{
				c = ItemManager.getCursorForView(_db,String.valueOf(constraint));
				_barActivity.startManagingCursor(c);
			}
			
			return c;
		}
	

		public void afterTextChanged(Editable s) {
			
			// Each edit starts an asynchronous refilter with the full current text.
			getFilter().filter(s);
		}



		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			
		}



		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			
		}



		public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {

			
			if(_configuringWidget){
				// Here the row id is the item id, cast to int for the widget row.
				_barActivity.setWidgetItemAndFinish((int)id);
			}
			else{
			
				// Stored before showDialog because onCreateDialog and onDismiss read it.
				_itemIdPushed = id;
				_barActivity.showDialog(BAR_ORDER_DIALOG);
			}

			
		}
		
		
		public boolean onItemLongClick(AdapterView<?> a, View v, int position, long id)
		{
			// Outside configuration mode, a long press adds one unit without the dialog, shows a
			// short toast and refreshes the grid. Returning true in both modes consumes the press,
			// so onItemClick does not also fire.
			if(!_configuringWidget){
				Item item = ItemManager.getItem(_db,id);
	    		
	    		String toastMsg = BarActivity.this.getString(R.string.toast_msg_adding) + " " + item.getName();
	    		Toast toast = Toast.makeText(_barActivity, toastMsg, Toast.LENGTH_SHORT);
	    		toast.show();
	    		
	    		OrderManager.createOrder(_db,id, 1);
	    		
	    		Cursor c = getNewCursor();
	        	if (c != null){
	        		_barActivity.startManagingCursor(c);
	        		changeCursor(c);
	        	}
	        	else {
	        		_adapter.getCursor().requery();
	        	}
	        	_tracker.trackEvent(Analytics.ORDER_CATEGORY, Analytics.ORDER_ADD_ITEM_EVENT, "", 1);
			}
			return true;
		}

		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			
		}

		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Photo loading pauses only while the grid flings and resumes on idle or touch
			// scrolling.
			if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING){
				getPhotoLoader().pause();
			}
			else{
				getPhotoLoader().resume();
			}
		}
	}
	
	/**
	 * Per-cell cache of child views, attached as the view tag in newView so bindView skips
	 * findViewById.
	 */
	private static class ViewHolder 
	{
		ImageView icon;
		TextView name;
		ImageView newIcon;
	}
}
