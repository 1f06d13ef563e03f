package com.renrotor.barometer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;
import android.widget.ImageView;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Helper class for loading item photos asynchronously.
 */
public class ItemPhotoLoader implements Handler.Callback {
	private static final String LOADER_THREAD_NAME = "ItemPhotoLoader";

	// Message used for loading items' photos in the loader thread.
	private static final int MESSAGE_REQUEST_LOADING = 1;

	// Message used for processing pictures in the main thread.
	private static final int MESSAGE_PHOTOS_LOADED = 2;

	/**
	 * Each photo goes NEEDED, then LOADING when the loader thread claims it, then LOADED. The
	 * bitmap is held softly so the garbage collector can reclaim it under memory pressure. LOADED
	 * with no reference means the row had no data or decoding failed.
	 */
	private static class BitmapHolder {
		static final int NEEDED = 0;
		static final int LOADING = 1;
		static final int LOADED = 2;

		int state;
		SoftReference<Bitmap> bitmapRef;

		BitmapHolder() {
			state = NEEDED;
		}
	}

	private final String[] COLUMNS = new String[] {
		"_id", "picture"
	};

	private Context _context;

	/**
	 * A cache for bitmaps.
	 */
	private final ConcurrentHashMap<Long, BitmapHolder> _bitmapCache =
		new ConcurrentHashMap<Long,BitmapHolder>();

	/**
	 * A map from ImageView to the corresponding update item ID, or null, if no
	 * update item ID is associated with the ImageView.
	 */
	private final ConcurrentHashMap<ImageView, Long> _pendingRequests =
		new ConcurrentHashMap<ImageView, Long>();

	private final Handler _mainThreadHandler = new Handler(this);

	private LoaderThread _loaderThread;
	private boolean _loadingRequested = false;
	private boolean _paused = false;

	private SQLiteDatabase _db = null;

	// Cached, but only used in loader thread.
	private static final String[] EMPTY_STRING_ARRAY = new String[0];
	private BroadcastReceiver _broadcastReceiver;
	private boolean _isFileSystemMounted = false;
	private String _databasePath;

	/**
	 * Constructor for ItemPhotoLoader.
	 * @param context
	 */
	public ItemPhotoLoader(Context context) {
		_context = context;

		_db = PictureDatabase.open();
		if (_db != null) {
			_isFileSystemMounted = true;
			_databasePath = _db.getPath();
		}

		// Register an intent to catch changes to the file system. We can't run
		// queries when files are removed from the file system even if we make
		// new instances of SQLiteDatabase.
		_broadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				final String action = intent.getAction();
				if (action.equals(Intent.ACTION_MEDIA_EJECT) || action.equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
					if (_databasePath != null) {
						String filePath = "file://" + _databasePath;
						if (filePath.startsWith(intent.getDataString())) {
							stop();
							_isFileSystemMounted = false;
						}
					}
				} else {
					// The filter only lets MOUNTED reach this branch. The database is not reopened
					// here; the loader thread reopens it on its next round.
					_isFileSystemMounted = true;
				}
			}
		};

		IntentFilter intentFilter = new IntentFilter(Intent.ACTION_MEDIA_EJECT);
		intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		intentFilter.addDataScheme("file");
		_context.registerReceiver(_broadcastReceiver, intentFilter);
	}

	public void loadPhoto(ImageView view, Item item) {
		// If the item has no external picture, apply its icon or the default image.
		if (item != null && !item.hasExternalPicture()) {
			int resource = item.getIconResourceId();
			if (resource == 0) {
				resource = android.R.drawable.ic_menu_camera;
			}
			// The view may be reused for another item. Dropping its pending entry stops a later
			// round from putting an older item's bitmap on it.
			_pendingRequests.remove(view);
			view.setImageResource(resource);
			return;
		}

		// There is a picture. We have two options here: load it from the DB,
		// or hit the cache. Let's try the latter.
        if (item == null || item.getId() == 0) {
            view.setImageResource(android.R.drawable.ic_menu_camera);
            _pendingRequests.remove(view);
            return;
        }

		boolean loaded = loadCachedPhoto(view, item.getId());
		if (loaded) {
			_pendingRequests.remove(view);
		} else {
			// This replaces any earlier id for the same view, so a reused view only receives the
			// latest item's photo.
			_pendingRequests.put(view, item.getId());
			if (!_paused) {
				// Request loading from DB
				requestLoading();
			}
		}
	}

	/**
	 * Checks if the item should have the photo loaded and does so.  It will
	 * return true if the image was loaded and false if one was not.
	 */
	public boolean loadCachedPhoto(ImageView view, long id) {
		// Returns true only when the view got its final image, which may be the default camera
		// icon after a failed decode.
		BitmapHolder holder = _bitmapCache.get(id);
		if (holder == null) {
			holder = new BitmapHolder();
			_bitmapCache.put(id, holder);
		} else if (holder.state == BitmapHolder.LOADED) {
			if (holder.bitmapRef == null) {
				view.setImageResource(android.R.drawable.ic_menu_camera);
				return true;
			}
			Bitmap cachedBitmap = holder.bitmapRef.get();
			if (cachedBitmap != null) {
				view.setImageBitmap(cachedBitmap);
				return true;
			}

			// The soft reference was cleared, so the photo must be loaded again.
			holder.bitmapRef = null;
		}
		// A holder still LOADING is also reset here. This lets the next round send its id to the
		// database again.
		holder.state = BitmapHolder.NEEDED;
		view.setImageResource(android.R.drawable.ic_menu_camera);
		return false;
	}

	/**
	 * Cancels all pending requests to load photos.
	 */
	public void clear() {
		_pendingRequests.clear();
		_bitmapCache.clear();
	}

	/**
	 * Temporarily stops loading cached hits.
	 */
	public void pause() {
		_paused = true;
	}

	/**
	 * Resumes loading after a pause.
	 */
	public void resume() {
		_paused = false;
		if (!_pendingRequests.isEmpty()) {
			requestLoading();
		}
	}

	/**
	 * Pauses loading, closes the loader thread's database and clears all requests.
	 */
	public void stop() {
		pause();
		if (_loaderThread != null) {
			_loaderThread.closeDatabase();
		} else if (_db != null) {
			// No loader thread uses the database yet, so it is closed here
			_db.close();
			_db = null;
		}
		clear();
	}

	/**
	 * Closes all databases, ends the loader thread and unregisters a broadcast receiver.
	 */
	public void close() {
		stop();
		if (_loaderThread != null) {
			// Queued behind the close-database message, so the database closes before the thread ends
			_loaderThread._loaderThreadHandler.post(new Runnable() {
				public void run() {
					_loaderThread.quit();
				}
			});
		}

		_context.unregisterReceiver(_broadcastReceiver);
	}

	/**
	 * Sends a message to this thread itself to start loading images.  If
	 * the current view contains multiple image views, all of those image
	 * views will get a chance to request their respecive photos before
	 * any of those requests are executed.  This allows us to load images
	 * in bulk.
	 */
	private void requestLoading() {
		// Only one request is queued at a time. The flag is cleared when the message is handled,
		// so requests made after that schedule a new round.
		if (!_loadingRequested) {
			_loadingRequested = true;
			_mainThreadHandler.sendEmptyMessage(MESSAGE_REQUEST_LOADING);
		}
	}

	/**
	 * Processes requests on the main thread.
	 */
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
			case MESSAGE_REQUEST_LOADING: {
				_loadingRequested = false;
				if (!_paused) {
					if (_loaderThread == null) {
						_loaderThread = new LoaderThread();
						_loaderThread.start();
					}

					_loaderThread.requestLoading();
				}
				return true;
			}

			case MESSAGE_PHOTOS_LOADED: {
				if (!_paused) {
					processLoadedImages();
				}
				return false;
			}
		}
		return false;
	}

	/**
	 * Goes over pending loading requests and displays loaded photos.  If some of the
	 * photos still haven't been loaded, sends another request for image loading.
	 */
	private void processLoadedImages() {
		// ConcurrentHashMap iterators allow remove() and never throw
		// ConcurrentModificationException.
		Iterator<ImageView> iterator = _pendingRequests.keySet().iterator();
		while (iterator.hasNext()) {
			ImageView view = iterator.next();
			long id = _pendingRequests.get(view);
			boolean loaded = loadCachedPhoto(view, id);
			if (loaded) {
				iterator.remove();
			}
		}

		// Views whose photos have not arrived trigger another round, which submits their ids
		// again.
		if (!_pendingRequests.isEmpty()) {
			requestLoading();
		}
	}

	/**
	 * Stores the supplied bitmap in cache.
	 * @param id
	 * @param data
	 */
	private void cacheBitmap(long id, byte[] data) {
		// Results that arrive while paused are dropped. Their holders stay LOADING until
		// loadCachedPhoto resets them.
		if (_paused) {
			return;
		}

		// The holder is replaced rather than changed in place. It is marked LOADED even when
		// decoding fails, so that id is not queried again.
		BitmapHolder holder = new BitmapHolder();
		holder.state = BitmapHolder.LOADED;

		if (data != null) {
			try {
				Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, null);
				if (bitmap != null) {
					holder.bitmapRef = new SoftReference<Bitmap>(bitmap);
				}
			} catch (OutOfMemoryError e) {
				// Not enough memory to decode the bitmap.
			}
		}

		_bitmapCache.put(id, holder);
	}

	/**
	 * Runs on the loader thread. Ids are also collected as strings because SQLite selection
	 * arguments are strings.
	 */
	private void obtainItemIdsToLoad(ArrayList<Long> idList, ArrayList<String> externalIdsAsStrings) {
		idList.clear();
		externalIdsAsStrings.clear();
		for (long id : _pendingRequests.values()) {
			BitmapHolder holder = _bitmapCache.get(id);
			if (holder != null && holder.state == BitmapHolder.NEEDED) {
				// Assuming the request will be executed, we change item picture
				// holder to LOADING to create an illusion of the request being
				// pending.  This continues until main thread calls
				// requestLoading again to schedule a later round of
				// loading, at which time this function may choose to re-submit
				// the request for ItemIds, which haven't loaded in the last round.
				holder.state = BitmapHolder.LOADING;
				idList.add(id);
				externalIdsAsStrings.add(String.valueOf(id));
			}
		}
	}

	private class LoaderThread extends HandlerThread implements Handler.Callback {
		private static final int MESSAGE_REQUEST_LOADING = 1;
		private static final int MESSAGE_CLOSE_DATABASE = 2;

		private final ArrayList<Long> _idList = new ArrayList<Long>();
		private final StringBuilder _stringBuilder = new StringBuilder();
		private final ArrayList<String> _externalIdsAsStrings = new ArrayList<String>();

		private Handler _loaderThreadHandler;

		public LoaderThread() {
			super(LOADER_THREAD_NAME);
		}

		/**
		 * Sends a message to this thread to load requested photos.
	 	*/
		public void requestLoading() {
			// getLooper() blocks until the started thread has created its looper.
			getHandler();
			_loaderThreadHandler.sendEmptyMessage(MESSAGE_REQUEST_LOADING);
		}

		/**
		 * Closes the database used in this thread.
		 */
		public void closeDatabase() {
			getHandler();
			_loaderThreadHandler.sendEmptyMessage(MESSAGE_CLOSE_DATABASE);
		}

		private void getHandler() {
			if (_loaderThreadHandler == null) {
				_loaderThreadHandler = new Handler(getLooper(), this);
			}
		}

		/**
		 * Receives the above message, loads photos and then sends a message
		 * to the main thread to process them.
		 */
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
				case MESSAGE_REQUEST_LOADING:
					loadPhotosFromDatabase();
					// The main thread is always notified, even when nothing was loaded, so views
					// still pending are rescheduled.
					_mainThreadHandler.sendEmptyMessage(MESSAGE_PHOTOS_LOADED);
					break;

				case MESSAGE_CLOSE_DATABASE:
					// Closing through this thread's queue means queries queued earlier finish
					// first.
					if (_db != null) {
						_db.close();
						_db = null;
					}
					break;
			}
			return true;
		}

		private void loadPhotosFromDatabase() {
			if (_db == null) {
				// Pending requests stay in place, and the main thread retries on its next round.
				if (!_isFileSystemMounted) {
					// Try again later!
					return;
				}

				_db = PictureDatabase.open();
				if (_db != null) {
					_databasePath = _db.getPath();
				}
			}

			obtainItemIdsToLoad(_idList, _externalIdsAsStrings);

			int count = _idList.size();
			if (count == 0) {
				return;
			}

			int size = _externalIdsAsStrings.size();

			if (size <= 0) {
				return;
			}

			// Build the where clause
			_stringBuilder.setLength(0);
			// One placeholder per id, for example three ids give "_id IN(?,?,?)", with the values
			// bound as arguments.
			_stringBuilder.append("_id IN(");
			for (int index = 0; index < size; index++) {
				if (index != 0) {
					_stringBuilder.append(',');
				}
				_stringBuilder.append('?');
			}
			_stringBuilder.append(')');

			Cursor cursor = null;
			try {
				String whereClause = _stringBuilder.toString();
				String[] externalIds = _externalIdsAsStrings.toArray(EMPTY_STRING_ARRAY);

				// Query and loop over the result set
				cursor = _db.query("PICTURES",
						COLUMNS,
						whereClause,
						externalIds,
						null, null, null
				);

				if (cursor != null) {
					while (cursor.moveToNext()) {
						// Ids with no matching row are never cached and stay LOADING.
						Long id = cursor.getLong(0);
						byte[] photoBytes = cursor.getBlob(1);
						cacheBitmap(id, photoBytes);
					}
				}
			} catch (Throwable t) {
				// Any failure is only logged, so the loader thread keeps serving later requests.
				Log.d(LOADER_THREAD_NAME, "EXCEPTION: " + t.toString());
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
	}
}
