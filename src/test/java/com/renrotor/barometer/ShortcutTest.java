/*
 * Checks that the checkout shortcut activity, when asked to create a shortcut, finishes at once
 * with a named icon and an intent, and that launching that intent opens the order checkout tab.
 */
package com.renrotor.barometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShortcutTest {

	@Test
	public void createShortcutGivesOneThatOpensTheOrderTab() {
		// Building the activity with ACTION_CREATE_SHORTCUT is enough for it to set its result and
		// finish during setup.
		Activity shortcut = Robolectric.buildActivity(CheckoutShortcutActivity.class, new Intent(Intent.ACTION_CREATE_SHORTCUT)).setup().get();
		assertTrue(shortcut.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(shortcut).getResultCode());
		Intent result = shadowOf(shortcut).getResultIntent();
		assertEquals("Checkout", result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		Intent.ShortcutIconResource icon = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
		assertEquals("com.renrotor.barometer:drawable/checkout_shortcut", icon.resourceName);
		Intent open = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		// The returned intent is launched for real to confirm which tab it opens.
		Barometer barometer = Screens.launch(open).get();
		assertTrue(barometer.getLocalActivityManager().getCurrentActivity() instanceof OrderCheckoutActivity);
	}
}
