package com.renrotor.barometer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

public class ItemEditorActivity extends Activity {

    private static final String PERSISTENT_STATE_ID = "persistent.state";
    private static final String MAX_VIEW_ID = "maxViewId";
    private static final String TAGS_ARRAY_ID = "tagsArrayId";

    private static final int EDITOR_SELECT_IMAGE = 2;

    private static final int DIALOG_LOADING_IMAGE = 1;
    private static final int DIALOG_SAVING_ITEM = 2;

    private static final String TEMP_PHOTO_NAME = "barometer.jpg";
    File _cameraPath = null;

    ImageView _editorIcon;

    private static class ImageInfo {
        
        ImageInfo() {
        }
        
        // Restores ImageInfo object from a Bundle
        ImageInfo(Bundle inState) {
            // A null Bundle leaves the defaults: a resource with an empty name.
            if (inState != null) {
                isResource = inState.getBoolean(IS_RESOURCE);
                resourceName = inState.getString(RESOURCE_NAME);

                byte[] byteArray = inState.getByteArray(BITMAP);
                // If no bitmap was saved, bitmap stays null, meaning "no picture".
                if (byteArray != null) {
                    bitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
                }
            }
        }

        // Saves ImageInfo object into a Bundle
        void saveToBundle(Bundle outState) {
            outState.putBoolean(IS_RESOURCE, isResource);
            outState.putString(RESOURCE_NAME, resourceName);

            if (bitmap != null) {
                ByteArrayOutputStream outBitmap = new ByteArrayOutputStream();
                // PNG is lossless, so the quality value of 100 has no effect. The whole bitmap is
                // stored in the state Bundle.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, outBitmap);

                outState.putByteArray(BITMAP, outBitmap.toByteArray());
            }
        }
        
        private static final String IS_RESOURCE = "ImageInfo.isResource";
        private static final String RESOURCE_NAME = "ImageInfo.resourceName";
        private static final String BITMAP = "ImageInfo.bitmap";
        
        boolean isResource = true;
        // If resource is used, then resourceName contains the name of the icon
        // If empty, means "no icon"
        String resourceName = "";

        // If a file/uri is used, then bitmap contains loaded picture
        // If null, means "no picture"
        Bitmap bitmap = null;
    }

    // Holds the information of the image that will be updated in database
    ImageInfo _imageInfo;

    // Holds the information of the resulting item
    long _itemId = -1;

    private static class ImageLoaderTask extends AsyncTask<Void, Void, ImageInfo> {
        ItemEditorActivity _postActivity;
        Intent _intent;
        File _cameraPath;

        ImageLoaderTask(ItemEditorActivity postActivity, Intent intent) {
            _intent = intent;
            _postActivity = postActivity;

            // The camera path is copied now, so the background thread never reads the activity's
            // field.
            _cameraPath = postActivity._cameraPath;

            // Show a progress dialog to avoid user input
            postActivity.showDialog(ItemEditorActivity.DIALOG_LOADING_IMAGE);
        }

        void setPostActivity(ItemEditorActivity postActivity) {
            this._postActivity = postActivity;
        }

        @Override
        protected ImageInfo doInBackground(Void... nothing) {

            boolean imageFound = false;
            ImageInfo imageInfo = new ImageInfo();

            // First check if a photo was taken with camera
            if (_intent == null) {
                if (_cameraPath != null) {
                    File output_picture_finalName = new File(_cameraPath, Barometer.generateImageFilename());
                    // originally taken HiRes photo
                    File output_picture = new File(_cameraPath, TEMP_PHOTO_NAME);
                    if (output_picture.exists()) {
                        // Rename the temporary file to its final name
                        output_picture.renameTo(output_picture_finalName);
                        imageInfo.isResource = false;
                        // The bitmap is loaded from the renamed file, so it only loads if the
                        // rename has already happened.
                        imageInfo.bitmap = PictureManager.loadResizedPicture(output_picture_finalName.toString(),
                                true);

                        // Cause the MediaScanner to index our just-been-created and currently unindexed image
                        new MediaScannerNotifier(output_picture_finalName.toString());
                    }

                    // This is set even when the temporary file does not exist. In that case the
                    // later branches are skipped and the default "no icon" ImageInfo is returned,
                    // which makes onImageLoadTaskFinished show the cannot-load toast.
                    imageFound = true;
                }
            }

            // Photo taken with Camera
            if ((!imageFound) && (_intent != null) && (_intent.getExtras() != null)) {
                Bitmap bm = (Bitmap) _intent.getExtras().get("data");
                if (bm != null) {
                    imageInfo.isResource = false;
                    imageInfo.bitmap = bm;

                    imageFound = true;
                }
            }

            // Photo selected from gallery is a content, try resolving
            if ((!imageFound) && (_intent != null)) {
                Uri selectedImage = _intent.getData();
                if (selectedImage != null) {
                    String[] filePathColumn = { MediaStore.Images.Media.DATA };
                    Cursor cursor = BarometerApp.getContext().getContentResolver()
                            .query(selectedImage, filePathColumn, null, null, null);
                    // A fresh cursor reports isAfterLast() only when it has no rows, so an empty
                    // result is treated the same as a null cursor.
                    if ((cursor == null) || (cursor.isAfterLast())) {
                        if (cursor != null) {
                            cursor.close();
                        }
                        // Content is not found (MyDocuments, ...), use uri as is
                        imageInfo.isResource = false;
                        imageInfo.bitmap = PictureManager.loadResizedPicture(selectedImage.getPath(), true);
                        imageFound = true;
                    } else {
                        // Content Found
                        cursor.moveToFirst();
                        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                        String filePath = cursor.getString(columnIndex);
                        cursor.close();
                        imageInfo.isResource = false;
                        imageInfo.bitmap = PictureManager.loadResizedPicture(filePath, true);
                        imageFound = true;
                    }
                }
            }

            // Icon selected from the gallery
            if ((!imageFound) && (_intent != null) && (_intent.getIntExtra("ICONID", 0) != 0)) {
                // This is reached only when no picture was found above, so a picture result always
                // takes precedence over an icon id in the same intent.
                imageInfo.isResource = true;

                int iconId = _intent.getIntExtra("ICONID", 0);
                if (iconId != 0) {
                    imageInfo.resourceName = BarometerApp.getContext().getResources()
                            .getResourceEntryName(iconId);
                }
            }

            // If no branch matched, this is still the default ImageInfo: a resource with an empty
            // name, meaning "no icon".
            return imageInfo;
        }

        @Override
        protected void onPostExecute(ImageInfo imageInfo) {
            if (_postActivity != null) {
                _postActivity.onImageLoadTaskFinished(imageInfo);
            }
        }
    }

    private static class MediaScannerNotifier implements MediaScannerConnection.MediaScannerConnectionClient {
        private MediaScannerConnection _connection;
        String _path;

        MediaScannerNotifier(String path) {
            _path = path;
            // The application context is used, so the connection does not hold an activity. The
            // scan starts once connected, and the connection closes after the scan completes.
            _connection = new MediaScannerConnection(BarometerApp.getContext(), this);
            _connection.connect();
        }

        public void onMediaScannerConnected() {
            _connection.scanFile(_path, null);
        }

        public void onScanCompleted(String path, Uri uri) {
            _connection.disconnect();
        }
    }

    private void onImageLoadTaskFinished(ImageInfo imageInfo) {
        _imageInfo = imageInfo;

        // The icon is refreshed before the toast, so a failed load falls back to the camera icon.
        updateEditorIcon();

        // removeDialog discards the cached dialog, so the next showDialog for this id builds a new
        // one.
        removeDialog(DIALOG_LOADING_IMAGE);

        // && binds tighter than ||, so this reads as "resource with empty name" or "picture with
        // null bitmap". Both cases mean nothing usable was loaded.
        if (((imageInfo.isResource) && (imageInfo.resourceName.equals(""))) || (!imageInfo.isResource)
                && (imageInfo.bitmap == null)) {
            String text = getResources().getString(R.string.cannot_load_picture);
            Toast toast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
            toast.show();
        }

        _tasks.imageLoaderTask = null;
    }

    private void loadPersistentState(Bundle savedInstanceState) {
        // Recover running tasks from a retained instance or from the saved state
        _tasks = (PersistentTasks) getLastNonConfigurationInstance();

        if ((_tasks == null) && (savedInstanceState != null)) {
            _tasks = (PersistentTasks) savedInstanceState.getParcelable(PERSISTENT_STATE_ID);
        }

        if (_tasks == null) {
            _tasks = new PersistentTasks();
        }

        // Any task that survived recreation must be pointed at this new activity before it
        // finishes. Otherwise onPostExecute finds a null _postActivity and drops its result.
        if (_tasks.imageLoaderTask != null) {
            // Set the actual running task to trigger reference to this activity
            _tasks.imageLoaderTask.setPostActivity(this);
        }

        if (_tasks.saveItemTask != null) {
            // Set the actual running task to trigger reference to this activity
            _tasks.saveItemTask.setPostActivity(this);
        }

        // Restore image information from the saved state
        if (savedInstanceState != null) {
            _imageInfo = new ImageInfo(savedInstanceState);
        }
    }

    /*
     * Holds the running tasks so they can be handed over to a recreated activity.
     * Extends Binder so it can be stored in the saved state Bundle.
     */
    private static class PersistentTasks extends Binder implements Parcelable {
        private PersistentTasks() {
        }

        ImageLoaderTask imageLoaderTask = null;
        SaveItemTask saveItemTask = null;

        public int describeContents() {
            return 0;
        }

        /**
         * This writes nothing, so a PersistentTasks rebuilt from a Parcel always has both task
         * fields null. The running tasks are carried over only when the same instance comes back,
         * either through getLastNonConfigurationInstance() or from a Bundle that was never
         * parceled.
         */
        public void writeToParcel(Parcel out, int flags) {
        }

        private PersistentTasks(Parcel in) {
        }

        public static final Parcelable.Creator<PersistentTasks> CREATOR = new Parcelable.Creator<PersistentTasks>() {
            public PersistentTasks createFromParcel(Parcel in) {
                return new PersistentTasks(in);
            }

            public PersistentTasks[] newArray(int size) {
                return new PersistentTasks[size];
            }
        };
    }

    PersistentTasks _tasks;

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // The counter is restored before any row is created, so tags added later do not reuse an
        // id that a restored row already has.
        _maxViewId = savedInstanceState.getInt(MAX_VIEW_ID);

        ArrayList<Integer> tagsList = savedInstanceState.getIntegerArrayList(TAGS_ARRAY_ID);
        // Each saved id is reused, so the restored row matches the view state saved under that
        // same id.
        for (Integer i : tagsList) {
            addNewTagLayout(i, null, false);
        }
        // super restores each view's saved state by view id, so the tag rows must already exist
        // with their old ids before this call. That is how the typed tag texts come back.
        super.onRestoreInstanceState(savedInstanceState);
    }

    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putParcelable(PERSISTENT_STATE_ID, _tasks);

        // Save the biggest id used for the input boxes
        outState.putInt(MAX_VIEW_ID, _maxViewId);

        outState.putIntegerArrayList(TAGS_ARRAY_ID, getTagsViewIdList());

        _imageInfo.saveToBundle(outState);
    }

    protected void onDestroy() {
        super.onDestroy();

        // The tasks keep this activity while it is only stopped, so a task that finishes then
        // still calls back. From here until the next loadPersistentState() they hold none: an
        // ImageLoaderTask that finishes in that window skips its callback, and a SaveItemTask
        // still closes its database but does not call back.
        if (_tasks.imageLoaderTask != null) {
            // Disable reference to this activity to avoid losing it with screen rotation
            _tasks.imageLoaderTask.setPostActivity(null);
        }

        if (_tasks.saveItemTask != null) {
            // Disable reference to this activity to avoid losing it with screen rotation
            _tasks.saveItemTask.setPostActivity(null);
        }

        // This is the activity-lifetime handle opened in onCreate and used by the tag suggestion
        // adapters.
        _db.close();
        _currentDb.close();
    }

    // Keep the running tasks across configuration changes
    public Object onRetainNonConfigurationInstance() {
        return _tasks;
    }

    // Tracker for Google Analytics
    GoogleAnalyticsTracker _tracker;

    private CurrentDatabase _currentDb;
    private SQLiteDatabase _db;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.item_editor);

        _currentDb = new CurrentDatabase(this);
        _db = _currentDb.getWritableDatabase();

        boolean firstCall = (savedInstanceState == null);

        // Configurate tracker for Google Analytics
        _tracker = Analytics.getTracker(this);
        if (firstCall) {
            _tracker.trackPageView(Analytics.ITEM_EDITOR_PAGE);
        }

        loadPersistentState(savedInstanceState);

        // This is set after loadPersistentState, so tasks restored from a previous instance keep
        // the path they copied at creation.
        _cameraPath = Barometer.getCameraExternalPath();

        // The keyboard stays hidden when the editor opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Icon button
        _editorIcon = (ImageView) findViewById(R.id.editor_icon);

        // Initializes Item
        Item item;
        // A long extra is stored boxed as a Long, so a null here means no item id was passed and a
        // new item is being created.
        if (getIntent().getSerializableExtra("ITEMID") == null) {
            item = new Item();
            // Skipped when an ImageInfo was restored from saved state, so an image chosen before a
            // rotation is not replaced.
            if (_imageInfo == null) {
                _imageInfo = new ImageInfo();
            }
        } else {
            _itemId = getIntent().getLongExtra("ITEMID", -1);

            // FIXME Database access in main thread may block it
            CurrentDatabase currentDb = new CurrentDatabase(this);
            SQLiteDatabase db = currentDb.getReadableDatabase();
            item = ItemManager.getItem(db, _itemId);
            db.close();
            currentDb.close();

            // Image data is read from the stored item only on a fresh start. After recreation, the
            // restored ImageInfo is used instead.
            if (_imageInfo == null) {
                _imageInfo = new ImageInfo();

                // Load image information from item
                if (item.hasExternalPicture()) {
                    _imageInfo.isResource = false;
                    _imageInfo.bitmap = PictureManager.getPicture(item, true);
                } else {
                    _imageInfo.isResource = true;
                    _imageInfo.resourceName = item.getIconResourceName();
                }
            }
        }

        updateEditorIcon();

        // Editor button Listener
        setIconListener();

        // Fill in editor data fields with item information
        EditText itemEditorName = (EditText) findViewById(R.id.item_editor_name);
        EditText itemEditorPrice = (EditText) findViewById(R.id.editor_itemPrice);
        // Only on the first start: after recreation the EditTexts restore their own text, and this
        // would overwrite it.
        if (firstCall) {
            // Detect and fill in the content of the Name input box
            itemEditorName.setHint(this.getResources().getString(R.string.editor_type_name));
            itemEditorName.setText(item.getName());

            // Detect and fill in the content of the Price input box
            itemEditorPrice.setHint(this.getResources().getString(R.string.editor_type_price));

            if (item.getPrice() != 0) {
                itemEditorPrice.setText(String.valueOf(item.getPrice()));
            }
        }

        LinearLayout addTagLayout = (LinearLayout) findViewById(R.id.add_tags_layout);

        ImageButton addTagButton = (ImageButton) addTagLayout.findViewById(R.id.add_tag_button);
        addTagLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                addNewTagLayout(0, null, true);
            }
        });

        addTagButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                addNewTagLayout(0, null, true);
            }
        });

        // After recreation the tag rows are rebuilt in onRestoreInstanceState instead, so adding
        // them here would duplicate them.
        if (firstCall) {
            // Order the Tag list of the item
            TreeSet<String> orderedTags = new TreeSet<String>(item.getTags());

            for (String tagName : orderedTags) {
                // Detect and fill in the content of the Tag input box
                addNewTagLayout(0, tagName, false);
            }
        }

        // Buttons
        setButtonsListeners();
    }

    private void setIconListener() {
        _editorIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent;

                // Obtain the takePhotoIntent
                Intent takePhotoIntent = null;
                if (Compatibility.minAPILevel(Compatibility.ECLAIR)) {
                    // If API level is at least 5, the camera can be used to take a photo
                    takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // The camera is told to write its full-size photo to this file.
                    // ImageLoaderTask looks for it when the result intent is null.
                    if (_cameraPath != null) {
                        takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(_cameraPath,
                                TEMP_PHOTO_NAME)));
                    }
                }

                // Obtain the pick picture intent
                intent = new Intent(Intent.ACTION_PICK);
                intent.setType("image/*");
                Intent chooser = Intent.createChooser(intent, ItemEditorActivity.this.getResources().getString(
                        R.string.pick_picture));

                if (Compatibility.minAPILevel(Compatibility.ECLAIR)) {
                    Intent pickIconIntent = new Intent(ItemEditorActivity.this, IconSelectionActivity.class);

                    // Add takePhoto as first alternative for selecting a picture
                    Parcelable[] intentsList = { takePhotoIntent, pickIconIntent };
                    // The extra's name is looked up by class and field name instead of being
                    // referenced directly.
                    String EXTRA_INITIAL_INTENTS = Compatibility.getStaticString(
                            Intent.class.getCanonicalName(),
                            "EXTRA_INITIAL_INTENTS");
                    chooser.putExtra(EXTRA_INITIAL_INTENTS, intentsList);
                }

                startActivityForResult(chooser, EDITOR_SELECT_IMAGE);
            }
        });
    }

    // ============ Save Item Task ============
    private static class SaveItemTask extends AsyncTask<Void, Void, Void> {

        ItemEditorActivity _postActivity;
        Item _item;
        ImageInfo _imageInfo;
        private CurrentDatabase _currentDb;
        private SQLiteDatabase _db;

        SaveItemTask(ItemEditorActivity postActivity, Item item, ImageInfo imageInfo) {
            this._postActivity = postActivity;
            this._item = item;
            this._imageInfo = imageInfo;

            // The task owns its own database handle. It is opened here and closed in onPostExecute
            // whether or not an activity is attached.
            _currentDb = new CurrentDatabase(postActivity);
            _db = _currentDb.getWritableDatabase();

            // Show a progress dialog to avoid user input
            postActivity.showDialog(ItemEditorActivity.DIALOG_SAVING_ITEM);
        }

        void setPostActivity(ItemEditorActivity postActivity) {
            this._postActivity = postActivity;
        }

        @Override
        protected Void doInBackground(Void... nothing) {

            // The item row is written before and outside the try block, so it is stored even if
            // the picture or widget step below throws.
            ItemManager.updateItem(_db, _item);

            try {
                // If the image is a picture and it was loaded, save it
                if ((!_imageInfo.isResource) && (_imageInfo.bitmap != null)) {
                    // When the image is a resource icon or a picture that never loaded, the else
                    // branch deletes any picture stored for the item.
                    PictureManager.savePicture(_db, _item, _imageInfo.bitmap);
                } else {
                    // Otherwise delete the item's picture
                    PictureManager.deletePicture(_item);
                }
                // Update widgets that contain modified Item
                AddWidget.updateWidgets(BarometerApp.getContext(), _db, _item.getId());
            } catch (Throwable e) {
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (_postActivity != null) {
                _postActivity.onSaveItemTaskFinished(_item.getId());
            }

            // This runs after the callback, so the handle stays open until the activity has been
            // notified.
            _db.close();
            _currentDb.close();
        }
    }

    // Once item is saved notifies who created this Editor
    private void onSaveItemTaskFinished(long itemId) {
        // The task is cleared first, so a later save of the instance state does not try to detach
        // a finished task.
        _tasks.saveItemTask = null;

        Intent intent = new Intent();
        // The caller gets the saved item's id back under the same "ITEMID" key this editor reads
        // on start.
        intent.putExtra("ITEMID", itemId);
        setResult(RESULT_OK, intent);

        CurrentDatabase currentDb = new CurrentDatabase(this);
        SQLiteDatabase db = currentDb.getReadableDatabase();
        OrderManager.manageNotification(db, "ADD");
        db.close();
        currentDb.close();

        finish();
    }

    private void saveItem(boolean errorInImage) {
        EditText itemEditorName = (EditText) findViewById(R.id.item_editor_name);
        EditText itemEditorPrice = (EditText) findViewById(R.id.editor_itemPrice);

        // Create and fill-in returning item
        CurrentDatabase currentDb = new CurrentDatabase(this);
        SQLiteDatabase db = currentDb.getReadableDatabase();

        Item item = new Item(_itemId);
        // The count is read before createItem, so a new item's position equals the number of items
        // that existed before it.
        item.setTemporalPosition((int) ItemManager.itemsCount(db));

        // Check whether this is a new item
        if (_itemId == -1) {
            // Track the creation of a new item
            _tracker.trackEvent(Analytics.ITEM_CATEGORY, Analytics.NEW_ITEM_EVENT, "", 0);

            item.setNew(true);

            // Write a new-item field to the DB (item has no id at
            // that point)
            ItemManager.createItem(db, item);
        } else {
            // Track the editing of an existing item
            _tracker.trackEvent(Analytics.ITEM_CATEGORY, Analytics.EDIT_ITEM_EVENT, "", 0);
        }

        db.close();
        currentDb.close();

        item.setName(itemEditorName.getText().toString());

        // Read the price of the item
        if (!(itemEditorPrice.getText().toString().equals(""))) {
            // Empty text would make parseDouble throw, so a blank box means a price of 0. onCreate
            // leaves the box blank for a price of 0, so 0 round-trips as blank. A decimal comma
            // reads as a point, and a text with no number, such as a lone point, is 0 too.
            try {
                item.setPrice(Double.parseDouble(itemEditorPrice.getText().toString().replace(',', '.')));
            } catch (NumberFormatException e) {
                item.setPrice(0);
            }
        } else {
            item.setPrice(0);
        }

        item.clearTags();
        item.setTags(getTags());

        // The picture is dropped and the item falls back to "no icon". The branch below then
        // stores the empty resource name.
        if (errorInImage) {
            _imageInfo.isResource = true;
            _imageInfo.resourceName = "";
            item.setHasExternalPicture(false);
            item.setIconResourceName("");
        }

        // Update the image settings for the item; a picture that never loaded is not stored
        if ((!_imageInfo.isResource) && (_imageInfo.bitmap != null)) {
            item.setHasExternalPicture(true);
        } else {
            item.setIconResourceName(_imageInfo.resourceName);
        }

        // Update the item so its not a default item
        item.setByDefault(false);

        // Save the new Item to database
        _tasks.saveItemTask = new SaveItemTask(this, item, _imageInfo);
        _tasks.saveItemTask.execute();
    }

    private void setButtonsListeners() {
        // Save Button
        Button buttonSave = (Button) findViewById(R.id.editor_button_save);
        final Activity activity = this;
        buttonSave.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // If image do not points to a resource and database is not accessible show an alert dialog
                if ((!_imageInfo.isResource) && (!PictureDatabase.isDatabaseAccesible())) {
                    Resources res = activity.getResources();
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setMessage(res.getString(R.string.dialog_picturedb_not_accesible_text));
                    builder.setCancelable(true);
                    builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // "Yes" saves without the picture rather than failing.
                            saveItem(true);
                        }
                    });
                    builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Do nothing, allow continue editing
                        }
                    });

                    AlertDialog alert = builder.create();

                    alert.show();
                } else {
                    saveItem(false);
                }

            }
        });

        // Cancel Button
        Button buttonCancel = (Button) findViewById(R.id.editor_button_cancel);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
    }

    int _maxViewId = 1;

    private int getNewViewId() {
        // This keeps ids within 16 bits. For example, a counter of 70000 gives 70000 & 0xffff =
        // 4464. The counter starts at 1, so the first row gets id 1 and the counter becomes 2.
        final int ID_MASK = 0xffff;

        // Get a new unused Id and increment maximum id
        return _maxViewId++ & ID_MASK;
    }

    private void addNewTagLayout(int viewId, String tagName, boolean giveFocus) {
        LinearLayout parentLayout = (LinearLayout) findViewById(R.id.tags_layout);

        // Inflate new tag layout
        LinearLayout newTagLayout = (LinearLayout) LayoutInflater.from(ItemEditorActivity.this).inflate(
                R.layout.item_editor_tag, parentLayout, false);

        LinearLayout tagText = (LinearLayout) newTagLayout.findViewById(R.id.tag_text);
        AutoCompleteTextView tagName_editText = (AutoCompleteTextView) tagText.getChildAt(0);

        // Set default hint text
        tagName_editText.setHint(this.getResources().getString(R.string.editor_type_tag));
        if (tagName != null) {
            tagName_editText.setText(tagName);
        }

        ImageButton delTagButton = (ImageButton) newTagLayout.findViewById(R.id.delete_tag_button);
        delTagButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                delTagLayout(v);
            }
        });

        // A viewId of 0 means "allocate a new id". A nonzero value is an id being restored from
        // saved state.
        tagName_editText.setId((viewId == 0) ? getNewViewId() : viewId);
        tagName_editText.setImeOptions(EditorInfo.IME_ACTION_DONE);

        // Tag suggestions are obtained from database
        Cursor c = CurrentDatabase.getTagSuggestions(_db, null);

        TagSuggestionAdapter tagSuggestionAdapter = new TagSuggestionAdapter(ItemEditorActivity.this, c, _db);
        tagName_editText.setAdapter(tagSuggestionAdapter);

        // Append to tag's list
        parentLayout.addView(newTagLayout);

        // Update previous tag text control to support IME_ACTION_NEXT
        if (parentLayout.getChildCount() > 1) {
            // The row that was last until now is switched to NEXT, so the keyboard moves through
            // the tags. The new last row keeps DONE.
            newTagLayout = (LinearLayout) parentLayout.getChildAt(parentLayout.getChildCount() - 2);
            tagText = (LinearLayout) newTagLayout.findViewById(R.id.tag_text);
            AutoCompleteTextView lastTagName_editText = (AutoCompleteTextView) tagText.getChildAt(0);
            lastTagName_editText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        }

        if (giveFocus) {
            tagName_editText.requestFocus();
        }
    }

    private void delTagLayout(View tagView) {
        LinearLayout parentLayout = (LinearLayout) findViewById(R.id.tags_layout);

        parentLayout.removeView((View) tagView.getParent());
        
        parentLayout.clearDisappearingChildren();

        // Update editing of last tag text control
        if (parentLayout.getChildCount() > 0) {
            // After a deletion, whichever row is now last gets DONE again.
            LinearLayout newTagLayout = (LinearLayout) parentLayout.getChildAt(parentLayout.getChildCount() - 1);
            LinearLayout tagText = (LinearLayout) newTagLayout.findViewById(R.id.tag_text);
            AutoCompleteTextView lastTagName_editText = (AutoCompleteTextView) tagText.getChildAt(0);

            // If last tag, allow IME_ACTION_DONE
            lastTagName_editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        }

    }

    private ArrayList<Integer> getTagsViewIdList() {
        // Build an ArrayList containing the view ids of the tag input boxes
        LinearLayout parentLayout = (LinearLayout) findViewById(R.id.tags_layout);

        ArrayList<Integer> idArrayList = new ArrayList<Integer>();

        int childCount = parentLayout.getChildCount();
        for (int index = 0; index < childCount; index++) {
            LinearLayout newTagLayout = (LinearLayout) parentLayout.getChildAt(index);
            LinearLayout tagText = (LinearLayout) newTagLayout.findViewById(R.id.tag_text);
            AutoCompleteTextView tagName_editText = (AutoCompleteTextView) tagText.getChildAt(0);

            idArrayList.add(tagName_editText.getId());
        }

        return idArrayList;
    }

    private Set<String> getTags() {
        LinearLayout parentLayout = (LinearLayout) findViewById(R.id.tags_layout);

        Set<String> tags = new HashSet<String>();

        int childCount = parentLayout.getChildCount();
        for (int index = 0; index < childCount; index++) {
            LinearLayout newTagLayout = (LinearLayout) parentLayout.getChildAt(index);
            LinearLayout tagText = (LinearLayout) newTagLayout.findViewById(R.id.tag_text);

            AutoCompleteTextView tagName_editText = (AutoCompleteTextView) tagText.getChildAt(0);

            // Text is trimmed, blank rows are skipped, and repeated tags collapse into one entry
            // of the set.
            String tag = tagName_editText.getText().toString().trim();
            if (tag.length() > 0) {
                tags.add(tag);
            }
        }

        return tags;
    }

    private void updateEditorIcon() {
        if (_imageInfo.isResource) {
            int idImage = 0;

            // A null or unknown resource name resolves to 0, which falls back to the camera icon
            // below.
            if (_imageInfo.resourceName != null) {
                idImage = getResources().getIdentifier(_imageInfo.resourceName, "drawable", getPackageName());
            }

            if (idImage == 0) {
                idImage = android.R.drawable.ic_menu_camera;
            }

            _editorIcon.setImageResource(idImage);
        } else {
            if (_imageInfo.bitmap != null) {
                _editorIcon.setImageBitmap(_imageInfo.bitmap);
            } else {
                _editorIcon.setImageResource(android.R.drawable.ic_menu_camera);
            }
        }
    }

    private static class TagSuggestionAdapter extends CursorAdapter {
        private SQLiteDatabase _db;

        public TagSuggestionAdapter(Context context, Cursor c, SQLiteDatabase db) {
            super(context, c);

            _db = db;
        }

        @Override
        public void bindView(View v, Context context, Cursor c) {
            TextView tv = (TextView) v;

            // Column 0 of the suggestion cursor holds the tag text. convertToString returns the
            // same value, which is the text put into the box when a suggestion is picked.
            String text = c.getString(0);

            tv.setText(text);
        }

        @Override
        public CharSequence convertToString(Cursor cursor) {
            return cursor.getString(0);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return LayoutInflater.from(context).inflate(R.layout.autocomplete_tag_item, parent, false);
        }

        @Override
        public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
            // Always return a new Cursor based on constraint
            return CurrentDatabase.getTagSuggestions(_db, constraint);
        }
    }
    
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        Resources res = getResources();
        switch (id) {
        case DIALOG_LOADING_IMAGE:
            dialog = ProgressDialog.show(this, res.getString(R.string.dialog_loading_image_title),
                    res.getString(R.string.dialog_loading_image_text), false);

            break;

        case DIALOG_SAVING_ITEM:
            dialog = ProgressDialog.show(this, res.getString(R.string.dialog_saving_item_title),
                    res.getString(R.string.dialog_saving_item_text), false);

            break;

        default:
            dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
        case EDITOR_SELECT_IMAGE:

            // If the activity returned ok
            if (resultCode == Activity.RESULT_OK) {
                // The result intent can be null for a camera capture that used EXTRA_OUTPUT.
                // ImageLoaderTask treats null as that case. Any result other than RESULT_OK is
                // ignored.
                _tasks.imageLoaderTask = new ImageLoaderTask(this, data);
                _tasks.imageLoaderTask.execute();

            }

            break;
        }
    }
}
