package com.renrotor.barometer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * This class creates a shortcut to the checkout screen, this is done by the
 * ACTION_CREATE_SHORTCUT action which is called when clicking on the 
 * Create Shortcut dialog and when long pressing the home screen. 
 */
public class CheckoutShortcutActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// What happens when the shortcut is pressed we get to this activity
		// is that we create a shortcut to the Barometer activity that takes
		// the extra tabToOpen that tells the Barometer class what tab to open
		Intent shortcutIntent = new Intent(Intent.ACTION_MAIN);
		shortcutIntent.setClassName(this, Barometer.class.getName());
		shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// Barometer reads this in onCreate or onNewIntent to select the order tab.
		shortcutIntent.putExtra("tabToOpen", Barometer.ORDER_TAB_POSITION);
		// This is needed in order for the shortcut to behave correctly if
		// pressed a second time
		shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		// Get the shortcut icon
		Intent.ShortcutIconResource iconResource = 
				Intent.ShortcutIconResource.fromContext(this,  R.drawable.checkout_shortcut);
		
		// Create the intent that creates the shortcut
		Intent intent = new Intent();
		// The launcher builds the shortcut from these three extras.
		intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
		String title = getResources().getString(R.string.OrderCheckout_activity);
		intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, title);
		intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
		
		// Set the shortcut exit immediately in order to create the shortcut
		setResult(RESULT_OK, intent);
		// No UI is shown; the result is returned to the launcher at once.
		finish();	}
}
