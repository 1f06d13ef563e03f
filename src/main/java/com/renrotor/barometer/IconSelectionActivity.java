/*
 * Shows the fixed set of drawables in ICONS as a grid and returns the one tapped to the activity
 * that started it for a result. The adapter and the click handler both index ICONS by grid
 * position, so cell n always shows ICONS[n], and tapping it sends back that same id. Leaving with
 * Back sets no result.
 */
package com.renrotor.barometer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

/**
 * Grid of the item icons. A tap returns the icon's drawable id in the "ICONID" extra; Back returns
 * nothing.
 */
public class IconSelectionActivity extends Activity implements AdapterView.OnItemClickListener {

	/**
	 * This order is the order of the grid cells; the editor test expects position 0 to return
	 * R.drawable.beer.
	 */
	static final int[] ICONS = {
		R.drawable.beer, R.drawable.beer_lemon, R.drawable.breakfast, R.drawable.burguer,
		R.drawable.chinabox, R.drawable.cocktail, R.drawable.cornet, R.drawable.cup_of_coffee,
		R.drawable.cup_of_tea, R.drawable.hotdog, R.drawable.juice_glass, R.drawable.muffin,
		R.drawable.pizza, R.drawable.quinto, R.drawable.roll, R.drawable.sandwich,
		R.drawable.soft_drink, R.drawable.tercio, R.drawable.wine
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.icon_selection);
		setTitle(R.string.IconSelection_activity);

		GridView gv = (GridView)findViewById(R.id.IconSelectionGrid);
		gv.setAdapter(new IconAdapter());
		gv.setOnItemClickListener(this);
	}

	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		Intent result = new Intent();
		// The extra carries the int resource id, not the drawable's name.
		result.putExtra("ICONID", ICONS[position]);
		setResult(RESULT_OK, result);
		finish();
	}

	private class IconAdapter extends BaseAdapter {
		public int getCount() {
			return ICONS.length;
		}

		public Object getItem(int position) {
			return ICONS[position];
		}

		/**
		 * The drawable id also serves as the row id; it is unique because every entry names a
		 * different resource.
		 */
		public long getItemId(int position) {
			return ICONS[position];
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses the recycled cell when the grid offers one. The cast cannot fail because this
			// adapter only ever returns ImageViews.
			ImageView iv = (convertView == null) ? new ImageView(IconSelectionActivity.this) : (ImageView)convertView;
			iv.setImageResource(ICONS[position]);
			return iv;
		}
	}
}
