/*
 * Robolectric tests of the item editor: creating and editing an item with tags and a price,
 * cancelling, a save that ends while the screen is stopped, and choosing an icon. An intent with
 * "ITEMID" opens an existing item and one without it creates a new one. Each test presses the
 * editor's buttons, waits for the background save to finish the activity, and reads the stored
 * item through a fresh handle. The icon test also runs IconSelectionActivity and passes its result
 * back to the editor as if it came from the chooser.
 */
package com.renrotor.barometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class ItemEditorTest {

	/** The device's media provider, which Android asks to index the camera's output file. */
	public static class MediaProvider extends ContentProvider {
		@Override
		public Bundle call(String method, String path, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
			return out;
		}

		public boolean onCreate() { return true; }
		/**
		 * The other operations return null or 0, so any query against this provider finds nothing.
		 */
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	static ItemEditorActivity open(Intent intent) {
		// Registered before each build so that a provider exists under MediaStore.AUTHORITY while
		// the editor is set up.
		Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
		// setup() takes the activity through create, start, post-create, resume and becoming
		// visible, so its views can be used at once.
		return Robolectric.buildActivity(ItemEditorActivity.class, intent).setup().get();
	}

	static Intent newItem() {
		return new Intent(RuntimeEnvironment.getApplication(), ItemEditorActivity.class);
	}

	static Intent editItem(long id) {
		// With this extra the editor loads the existing item; without it the editor starts a new
		// one.
		return newItem().putExtra("ITEMID", id);
	}

	static EditText field(Activity editor, int id) {
		return (EditText) editor.findViewById(id);
	}

	static LinearLayout tags(Activity editor) {
		return (LinearLayout) editor.findViewById(R.id.tags_layout);
	}

	static EditText tag(Activity editor, int row) {
		// Each tag row holds a container whose first child is the text field.
		return (EditText) ((LinearLayout) tags(editor).getChildAt(row).findViewById(R.id.tag_text)).getChildAt(0);
	}

	/** Presses Save and waits for the background save; returns the id handed back. */
	static long save(ItemEditorActivity editor) {
		editor.findViewById(R.id.editor_button_save).performClick();
		// The save runs in the background and finishes the activity when it is done, so the test
		// polls for that.
		Screens.waitUntil(editor::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
		// getLongExtra gives 0 if the extra is missing.
		return shadowOf(editor).getResultIntent().getLongExtra("ITEMID", 0);
	}

	static Item item(long id) {
		SQLiteDatabase db = Screens.db();
		Item item = ItemManager.getItem(db, id);
		db.close();
		return item;
	}

	@Test
	public void createsAndEditsAnItemWithTags() {
		ItemEditorActivity editor = open(newItem());
		field(editor, R.id.item_editor_name).setText("Cider");
		// Adds four empty tag rows to fill next.
		for (int i = 0; i < 4; i++) {
			editor.findViewById(R.id.add_tag_button).performClick();
		}
		// " sweet " and "sweet" save as a single "sweet", so tags are trimmed and duplicates
		// dropped. Deleting row 3 leaves three rows.
		tag(editor, 0).setText(" sweet ");
		tag(editor, 1).setText("sweet");
		tag(editor, 2).setText("apple");
		tags(editor).getChildAt(3).findViewById(R.id.delete_tag_button).performClick();
		assertEquals(3, tags(editor).getChildCount());
		editor.findViewById(R.id.editor_button_save).performClick();
		// A progress dialog is showing while the save runs.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		Screens.waitUntil(editor::isFinishing);
		long id = shadowOf(editor).getResultIntent().getLongExtra("ITEMID", 0);
		Item cider = item(id);
		assertEquals("Cider", cider.getName());
		// A price left empty is saved as 0; new items come back flagged as new.
		assertEquals(0, cider.getPrice(), 0);
		assertEquals(new HashSet<String>(Arrays.asList("sweet", "apple")), cider.getTags());
		assertTrue(cider.isNew());

		editor = open(editItem(id));
		assertEquals("Cider", field(editor, R.id.item_editor_name).getText().toString());
		// A price of 0 loads as an empty field, not as "0".
		assertEquals("", field(editor, R.id.editor_itemPrice).getText().toString());
		// "apple" loads as row 0, so deleting row 1 removes "sweet".
		assertEquals("apple", tag(editor, 0).getText().toString());
		field(editor, R.id.editor_itemPrice).setText("2.5");
		tags(editor).getChildAt(1).findViewById(R.id.delete_tag_button).performClick();
		// Saving an item that already exists hands back the same id.
		assertEquals(id, save(editor));
		assertEquals(2.5, item(id).getPrice(), 0);
		assertEquals(new HashSet<String>(Arrays.asList("apple")), item(id).getTags());

		editor = open(editItem(id));
		field(editor, R.id.item_editor_name).setText("Perry");
		// Cancel finishes without saving, so the stored name stays "Cider".
		editor.findViewById(R.id.editor_button_cancel).performClick();
		assertTrue(editor.isFinishing());
		assertEquals("Cider", item(id).getName());
	}

	@Test
	public void aSaveEndingWhileTheEditorIsStoppedReturnsAndPricesTakeACommaOrNothing() {
		ActivityController<ItemEditorActivity> controller = Robolectric.buildActivity(ItemEditorActivity.class, newItem()).setup();
		ItemEditorActivity editor = controller.get();
		field(editor, R.id.item_editor_name).setText("Cider");
		field(editor, R.id.editor_itemPrice).setText("1,5");
		editor.findViewById(R.id.editor_button_save).performClick();
		// The screen is paused and stopped, and its state saved, right after Save is pressed and
		// before the background save returns; the test expects the result still to be delivered
		// and the item stored.
		controller.pause().stop().saveInstanceState(new Bundle());
		Screens.waitUntil(editor::isFinishing);
		// "1,5" written with a comma is read as 1.5.
		assertEquals(1.5, item(shadowOf(editor).getResultIntent().getLongExtra("ITEMID", 0)).getPrice(), 0);

		editor = open(newItem());
		// A lone "." saves a price of 0 instead of failing.
		field(editor, R.id.editor_itemPrice).setText(".");
		assertEquals(0, item(save(editor)).getPrice(), 0);
	}

	@Test
	public void theIconChooserOffersCameraGalleryAndIconPicker() {
		ItemEditorActivity editor = open(newItem());
		field(editor, R.id.item_editor_name).setText("Beer");
		// Tapping the icon starts a chooser for a result.
		editor.findViewById(R.id.editor_icon).performClick();
		Intent chooser = shadowOf(editor).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Parcelable[] initial = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
		// The first extra option is camera capture and the second the icon picker, while the
		// chooser's main intent is ACTION_PICK.
		assertEquals("android.media.action.IMAGE_CAPTURE", ((Intent) initial[0]).getAction());
		Intent pickIcon = (Intent) initial[1];
		assertEquals(IconSelectionActivity.class.getName(), pickIcon.getComponent().getClassName());
		assertEquals(Intent.ACTION_PICK, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

		IconSelectionActivity icons = Robolectric.buildActivity(IconSelectionActivity.class, pickIcon).setup().get();
		GridView grid = (GridView) icons.findViewById(R.id.IconSelectionGrid);
		// Position 0 is ICONS[0], R.drawable.beer.
		grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
		assertTrue(icons.isFinishing());
		Intent picked = shadowOf(icons).getResultIntent();
		assertEquals(R.drawable.beer, picked.getIntExtra("ICONID", 0));

		// The editor gets the picker's intent as the result of the chooser it started.
		shadowOf(editor).receiveResult(chooser, Activity.RESULT_OK, picked);
		ImageView icon = (ImageView) editor.findViewById(R.id.editor_icon);
		// The icon is updated after the result arrives rather than immediately, so the test polls.
		Screens.waitUntil(() -> shadowOf(icon.getDrawable()).getCreatedFromResId() == R.drawable.beer);
		long id = save(editor);
		// The stored item keeps the resource name "beer", not the int id, and is not marked as
		// having an external picture.
		assertEquals("beer", item(id).getIconResourceName());
		assertFalse(item(id).hasExternalPicture());
	}
}
