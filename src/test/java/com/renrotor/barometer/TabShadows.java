/*
 * Robolectric shadows that let the framework's tab code start each tab's real activity and make
 * removeDialog behave as on a device. ParentActivity supplies the parent link and dialog handling.
 * ActivityGroup and TabActivity inherit that behaviour through empty subclasses. TabHost and
 * TabSpec get empty shadows so their own code runs unchanged.
 */
package com.renrotor.barometer;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/**
 * Method-less shadows that let the framework's own tab code (LocalActivityManager) run, so each
 * tab starts its real activity, as on a device; removeDialog dismisses as on a device.
 */
public class TabShadows {
	@Implements(Activity.class)
	public static class ParentActivity extends ShadowActivity {
		@Override
		@Implementation
		protected Activity getParent() {
			// A child started through LocalActivityManager has its framework mParent field set.
			// That field is returned when present; otherwise Robolectric's own answer is kept, so
			// top-level activities behave as before.
			Activity parent = ReflectionHelpers.getField(realActivity, "mParent");
			return parent != null ? parent : super.getParent();
		}

		/** Android's removeDialog also dismisses the dialog; Robolectric's only forgets it. */
		@Override
		@Implementation
		protected void removeDialog(int id) {
			Dialog dialog = getDialogById(id);
			if (dialog != null) {
				// The dialog is dismissed first; super then drops it from Robolectric's records.
				dialog.dismiss();
			}
			super.removeDialog(id);
		}
	}

	/**
	 * The empty subclass gives ActivityGroup the same getParent and removeDialog behaviour, while
	 * the rest of ActivityGroup runs its real code.
	 */
	@Implements(ActivityGroup.class)
	public static class RealActivityGroup extends ParentActivity {
	}

	@Implements(TabActivity.class)
	public static class RealTabActivity extends RealActivityGroup {
	}

	/**
	 * The empty shadows leave TabHost and TabSpec running their framework code.
	 */
	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	/**
	 * The class is named by string because it is not in the public SDK. Returning false means no
	 * intent is treated as a sandbox activity, so starts take the normal path.
	 */
	@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
	public static class NoSandboxActivity {
		@Implementation
		protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
			return false;
		}
	}
}
