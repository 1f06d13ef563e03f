package com.renrotor.barometer;

import android.app.Activity;
import android.os.Bundle;

/**
 * Base Activity for all Activities that need to load the item thumbnails.
 */
public class PhotoLoaderActivity extends Activity {
	/**
	 * Created in onCreate, stopped in onPause, resumed in onResume and closed in onDestroy, so
	 * loading follows the activity's visible lifetime.
	 */
	private ItemPhotoLoader _photoLoader;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _photoLoader = new ItemPhotoLoader(this);
    }

    /**
     * @return the ItemPhotoLoader
     */
    ItemPhotoLoader getPhotoLoader() {
    	return _photoLoader;
    }

    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	_photoLoader.close();    	
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    	_photoLoader.stop();
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	_photoLoader.resume();
    }
}
