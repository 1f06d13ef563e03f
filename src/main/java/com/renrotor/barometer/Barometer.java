package com.renrotor.barometer;

import android.app.Dialog;
import android.app.TabActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.Window;
import android.widget.TabHost;

import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Main screen hosting the bar, order and stock tabs. A "tabToOpen" extra picks the starting tab.
 */
public class Barometer extends TabActivity implements TabHost.OnTabChangeListener
{
    /** Static strings that are globally accessible, */
    public static final String app_prefix = "com.renrotor.barometer";
    public static final String app_sd_directory = "Bar-o-meter";
	static final String KEY_LAST_VERSION_OPENED = "lastVersionOpened";
	GoogleAnalyticsTracker _tracker;
	static final int CHANGELOG_DIALOG = 1;

	/**
	 * These must match the order of the addTab calls in onCreate.
	 */
	public static final int BAR_TAB_POSITION   = 0;
	public static final int ORDER_TAB_POSITION = 1;
	public static final int STOCK_TAB_POSITION = 2;
	
	TabHost tabHost;
	Bundle savedInstanceState;
	boolean normalTabMode;
	boolean tabModeChanged = false;

	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.savedInstanceState = savedInstanceState;
		
        // Must come before setContentView, which Android enforces.
        requestWindowFeature(Window.FEATURE_NO_TITLE); 
		setContentView(R.layout.barometer);
		
		_tracker = Analytics.getTracker(this);
		
		// Load an ad into the banner of the activity's UI
		final float scale = getResources().getDisplayMetrics().density;
		// The 50dp banner height in pixels, rounded. At density 1.5 that gives 75 px; on a 480 px
		// screen that is about 15.6%, so no ad is loaded.
		final float adHeight = (int) (50 * scale + 0.5f);
		final int screenHeight = getResources().getDisplayMetrics().heightPixels;
		final float percentScreen = adHeight / screenHeight;
		
		// Only show ads if the banner takes at most 15% of the screen height.
		if (percentScreen <= 0.15)
		{
			AdView adView = (AdView)this.findViewById(R.id.adView);
			// Initiate a generic request to load it with an ad
			AdRequest adRequest = new AdRequest();
			adRequest.addTestDevice(AdRequest.TEST_EMULATOR);       // Emulator
			adRequest.addTestDevice("0508C9898B21B032051577ADC7FAA32F");
			adRequest.addTestDevice("0C6802F2655FB17CD20B64D153FCD2FA");
			adView.loadAd(adRequest);
		}


		// Quick hack to check if an order part has been prepared 
		// or have been finished preparing
		CurrentDatabase db_init = new CurrentDatabase(this); 
		SQLiteDatabase database = db_init.getReadableDatabase();
		// The database is opened only for this check and closed before the tabs start.
		OrderManager.manageNotification(database, "CHECK");
		database.close();
		db_init.close();

		tabHost = getTabHost();
        Resources res = getResources(); // Resource object to get Drawables
        String s_bar_tab = res.getString(R.string.bar_tab);
        String s_order_tab = res.getString(R.string.order_tab);
        String s_stock_tab = res.getString(R.string.stock_tab);
        
        // Create the Bar tab, ie order items
	    tabHost.addTab(tabHost.newTabSpec(Analytics.BAR_PAGE)
							.setIndicator(s_bar_tab, getResources().getDrawable(R.drawable.tab_bar_icon))
							.setContent(new Intent(this, BarActivity.class)));
	
	    // Create the Order tab, ie the items that have been ordered
	    tabHost.addTab(tabHost.newTabSpec(Analytics.ORDER_LIST_PAGE)
	    		.setIndicator(s_order_tab, getResources().getDrawable(R.drawable.tab_order_icon))
	    		.setContent(new Intent(this, OrderCheckoutActivity.class)));

	    // Create the Stock tab, ie the stock
	    tabHost.addTab(tabHost.newTabSpec(Analytics.STOCK_PAGE)
	    		.setIndicator(s_stock_tab, getResources().getDrawable(R.drawable.tab_stock_icon))            
	    		.setContent(new Intent(this, StockActivity.class)));	    

	    // Registered after the tabs are added, so the first tab becomes current without a
	    // callback.
	    tabHost.setOnTabChangedListener( this );
	    
		// take the given extra and see which tab to start on
		if ( getIntent() != null && getIntent().getExtras() != null )
		{
			// A missing key gives 0, the bar tab.
			int tabToOpen = getIntent().getExtras().getInt("tabToOpen");
			tabHost.setCurrentTab(tabToOpen);
		}

	    if (savedInstanceState == null && tabHost.getCurrentTab() == BAR_TAB_POSITION)
	    {
	    	// Tracks the first page view by hand on a fresh start only; a recreated activity does
	    	// not count it again, and another starting tab was tracked by the callback.
	    	onTabChanged(Analytics.BAR_PAGE);
	    }
	    
	    
		// Check if this is the first time starting this version
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		// The default 0 never matches a real version code, so a first install also shows the
		// changelog. If the package lookup fails, versionNumber stays 0.
		int lastVersionOpened = sharedPref.getInt(KEY_LAST_VERSION_OPENED, 0);
		
		int versionNumber = 0;
		try {
			PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
	        versionNumber = pinfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		if (lastVersionOpened != versionNumber)
		{
			showDialog(CHANGELOG_DIALOG);
			// The new version is stored right away, so the changelog appears once per version.
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putInt(KEY_LAST_VERSION_OPENED, versionNumber);
			
			editor.commit();
		}
	}   	
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id) {
			case CHANGELOG_DIALOG: {                                 
				ChangelogDialog changelogDialog = new ChangelogDialog( this );
				dialog = changelogDialog;
				changelogDialog.startCustomDialog();
				break;
			}

			  default:
				  dialog = super.onCreateDialog(id);
				  break;	                                                       
		}
		return dialog;
	}
	
	public void onTabChanged(String tabName)
	{
		// Every tab change is tracked as a page view

		_tracker.trackPageView(tabName);

	}
	
	@Override
	protected void onPostResume() {
		super.onPostResume();

	}

	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// With no extras, the bar tab is selected.
		int tabToOpen = BAR_TAB_POSITION;
		if ( intent != null && intent.getExtras() != null ) {
		   tabToOpen = intent.getExtras().getInt("tabToOpen");
		}
		tabHost.setCurrentTab(tabToOpen);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Returns DCIM/Bar-o-meter, creating it if needed, or null when no storage is available. On
	 * API 8 and later the public DCIM directory is looked up through reflection. Otherwise DCIM
	 * under the external storage root is used, but only when it is mounted.
	 */
	static File getCameraExternalPath() {
	    File d = null;
	    if (Compatibility.minAPILevel(Compatibility.FROYO)) {
	    	String DIRECTORY_DCIM = Compatibility.getStaticString("android.os.Environment", "DIRECTORY_DCIM");
	        Compatibility.Method getExternalStoragePublicDirectory = Compatibility.getMethod("android.os.Environment", 
	        											"getExternalStoragePublicDirectory",
	        											new Class[] { String.class }
	        											);
	        d = (File) getExternalStoragePublicDirectory.invoke(
	        							 Environment.class ,
	        							 new Object[] {DIRECTORY_DCIM});
	    }

	    if (d == null && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
	      d = new File(Environment.getExternalStorageDirectory(), "DCIM");

	    if (d != null) {
	        d = new File(d, app_sd_directory);
	        d.mkdirs();
	    }

	    return d; 
	}
	
	/**
	 * Names have the form IMG_yyyyMMdd_HHmmss.jpg in local time, so two images taken in the same
	 * second get the same name.
	 */
	static String generateImageFilename () {
		Date d = new Date();
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd_HHmmss");
		return "IMG_" + formatter.format(d) + ".jpg";
	}
}
