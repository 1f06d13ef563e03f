// Stand-in for the ads SDK, which no registry serves: an empty banner view that shows no ad.
package com.google.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class AdView extends View {
	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Only logs, where the real SDK fetches and shows an ad.
	 */
	public void loadAd(AdRequest request) {
		Log.i("AdView", "ad requested, none shown");
	}
}
