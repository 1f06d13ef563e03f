package com.renrotor.barometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TabWidget;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: launches Barometer from the launcher intent, as Android does, and prints what the
 * first screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void launcherOpensTheThreeTabs() {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		ActivityController<Barometer> controller = Robolectric.buildActivity(Barometer.class, launch).setup();
		Barometer barometer = controller.get();
		TabWidget tabs = barometer.getTabWidget();
		assertEquals(3, tabs.getTabCount());
		StringBuilder screen = new StringBuilder("Tabs:");
		for (int i = 0; i < tabs.getTabCount(); i++) {
			screen.append(' ').append(((TextView) tabs.getChildTabViewAt(i).findViewById(android.R.id.title)).getText());
		}
		System.out.println(screen);
		System.out.println("Current tab: " + barometer.getLocalActivityManager().getCurrentActivity());
		assertTrue(screen.toString().contains("Bar"));
	}
}
