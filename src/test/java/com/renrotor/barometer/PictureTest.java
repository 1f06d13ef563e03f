/*
 * Checks how item pictures travel from a gallery pick to storage and back to the stock list, and
 * what happens when the storage folder cannot be reached. photo() writes a small JPEG tagged as
 * rotated a quarter turn. editorWithPhoto() feeds that JPEG to a new item's editor by answering
 * the picker's result and waiting for the loading dialog to close. The tests then read the outcome
 * back through PictureDatabase, ItemManager and the stock list's photo loader. Because the static
 * helpers are package-visible, other tests can reuse them.
 */
package com.renrotor.barometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.ListView;

import com.renrotor.barometer.compatibility.ExifOrientation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class PictureTest {

	/** A 200x100 photo taken with the camera turned a quarter. */
	static File photo() throws IOException {
		// The bitmap is wider than it is tall, so a square crop has to drop part of the width.
		Bitmap bm = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg");
		FileOutputStream out = new FileOutputStream(file);
		// The stream is closed before ExifInterface reopens the file by its path, so the JPEG is
		// complete on disk when its tag is rewritten.
		bm.compress(Bitmap.CompressFormat.JPEG, 100, out);
		out.close();
		ExifInterface exif = new ExifInterface(file.getPath());
		// The orientation tag is stored as the decimal string of
		// ExifInterface.ORIENTATION_ROTATE_90. saveAttributes below writes it into the file;
		// without that call the tag would be lost.
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
		exif.saveAttributes();
		return file;
	}

	/** Picks the photo from the gallery in a new item's editor. */
	static ItemEditorActivity editorWithPhoto(String name) throws IOException {
		// Each call rewrites the same cache file, so every test starts from a freshly written
		// photo.
		File file = photo();
		ItemEditorActivity editor = ItemEditorTest.open(ItemEditorTest.newItem());
		ItemEditorTest.field(editor, R.id.item_editor_name).setText(name);
		editor.findViewById(R.id.editor_icon).performClick();
		// Clicking the icon starts a picker for a result. That intent is taken here so the next
		// line can answer it as if the gallery returned the photo's file URI.
		Intent chooser = shadowOf(editor).getNextStartedActivityForResult().intent;
		shadowOf(editor).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		// A loading dialog shows while the picture is processed off the main thread. It is
		// captured right after the result arrives so the wait watches this dialog and not a later
		// one.
		Dialog loading = ShadowDialog.getLatestDialog();
		Screens.waitUntil(() -> !loading.isShowing());
		return editor;
	}

	@Test
	public void galleryPictureIsCutSquareScaledAndStored() throws IOException {
		// The fixture itself is checked first: ExifOrientation must read the tag as 90 degrees.
		assertEquals(90, new ExifOrientation(photo().getPath()).getOrientation());
		ItemEditorActivity editor = editorWithPhoto("Stout");
		long id = ItemEditorTest.save(editor);
		assertTrue(ItemEditorTest.item(id).hasExternalPicture());
		// Whatever the editor does with the 200x100 rotated source, the stored picture must be a
		// 150 by 150 square.
		Bitmap big = PictureDatabase.loadPicture(id, true);
		assertEquals(150, big.getWidth());
		assertEquals(150, big.getHeight());
	}

	/** Puts a file where the picture storage's folder goes, so it can't be reached. */
	static void storageOutOfReach() throws IOException {
		File storage = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
		// The fresh folder is deleted, and a plain file is created at the same path. Any later
		// attempt to use it as a directory then fails.
		storage.delete();
		// The assertion confirms that the blocking file exists; otherwise the tests that follow
		// would not be exercising the unreachable case.
		assertTrue(storage.createNewFile());
	}

	@Test
	public void withoutStorageSavingAPictureAsksToSaveWithoutIt() throws IOException {
		storageOutOfReach();
		// This is a precondition check: the picture storage must already report itself unreachable
		// before the editor is used.
		assertFalse(PictureDatabase.isDatabaseAccesible());
		ItemEditorActivity editor = editorWithPhoto("Stout");
		editor.findViewById(R.id.editor_button_save).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("The picture storage can't be reached. Save the item without its picture?", shadowOf(ask).getMessage().toString());
		// Confirming saves the item without the picture. The editor then finishes, and its result
		// intent carries the new id under ITEMID.
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screens.waitUntil(editor::isFinishing);
		Item stout = ItemEditorTest.item(shadowOf(editor).getResultIntent().getLongExtra("ITEMID", 0));
		assertEquals("Stout", stout.getName());
		assertFalse(stout.hasExternalPicture());
		// Nothing may be written to the picture storage for the saved item.
		assertNull(PictureDatabase.loadPicture(stout.getId(), true));
	}

	@Test
	public void listsLoadStoredPicturesInTheBackgroundAndIconsOtherwise() {
		// Beer gets only a named icon resource and no stored picture, so its row must show the
		// drawable.
		Item beer = new Item();
		beer.setName("Beer");
		beer.setIconResourceName("beer");
		SQLiteDatabase db = Screens.db();
		ItemManager.createItem(db, beer);
		long stoutId = Screens.addItem("Stout", 2);
		PictureManager.savePicture(db, new Item(stoutId), Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888));
		// The database is closed before the tab opens, so the activity reads its own connection.
		db.close();
		StockActivity stock = (StockActivity) Screens.openTab(Barometer.STOCK_TAB_POSITION);
		ListView list = StockTest.list(stock);
		ImageView beerIcon = (ImageView) StockTest.row(list, 0).findViewById(R.id.item_icon);
		assertEquals(R.drawable.beer, shadowOf(beerIcon.getDrawable()).getCreatedFromResId());
		ImageView stoutIcon = (ImageView) StockTest.row(list, 1).findViewById(R.id.item_icon);
		// The stout row first shows the camera icon as a placeholder while the picture loads in
		// the background. The wait ends once the row shows something else.
		Screens.waitUntil(() -> shadowOf(stoutIcon.getDrawable()).getCreatedFromResId() != android.R.drawable.ic_menu_camera);
		// The row shows the stored 150-pixel picture at a width of 60 pixels.
		assertEquals(60, ((BitmapDrawable) stoutIcon.getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void withoutStoragePicturesAreNotSavedAndItemsStillDelete() throws IOException {
		long beer = Screens.addItem("Beer", 2);
		storageOutOfReach();
		SQLiteDatabase db = Screens.db();
		// Every item is flagged as having a picture, although none is stored, to check that the
		// flag is cleared when saving fails.
		db.execSQL("UPDATE ITEMS SET has_external_picture=1");
		// With the folder blocked, savePicture reports failure and the item's flag is reset.
		// Deleting the item still succeeds afterwards.
		assertFalse(PictureManager.savePicture(db, new Item(beer), Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888)));
		assertFalse(ItemManager.getItem(db, beer).hasExternalPicture());
		ItemManager.deleteItem(db, ItemManager.getItem(db, beer));
		assertNull(ItemManager.getItem(db, beer));
		db.close();
	}

	@Test
	public void aPictureThatDoesNotDecodeShowsTheCameraIconAndClosingEndsTheLoader() throws InterruptedException {
		long stout = Screens.addItem("Stout", 2);
		SQLiteDatabase db = Screens.db();
		db.execSQL("UPDATE ITEMS SET has_external_picture=1");
		db.close();
		SQLiteDatabase pictures = PictureDatabase.open();
		ContentValues row = new ContentValues();
		row.put("_id", stout);
		// Three bytes that are not an image are stored under the item's id in the PICTURES table.
		row.put("picture", new byte[] { 1, 2, 3 });
		pictures.insert("PICTURES", null, row);
		pictures.close();
		// Robolectric is told to reject undecodable data, so decoding this blob fails instead of
		// producing a placeholder bitmap.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		StockActivity stock = (StockActivity) Screens.openTab(Barometer.STOCK_TAB_POSITION);
		ImageView probe = new ImageView(stock);
		// A probe view is loaded repeatedly until loadCachedPhoto reports success. The loop takes
		// that as the background load having finished.
		Screens.waitUntil(() -> stock.getPhotoLoader().loadCachedPhoto(probe, stout));
		assertEquals(android.R.drawable.ic_menu_camera, shadowOf(probe.getDrawable()).getCreatedFromResId());
		// The loader's private _loaderThread field is read before close, so the test can check
		// that the thread actually ends.
		Thread loader = ReflectionHelpers.getField(stock.getPhotoLoader(), "_loaderThread");
		stock.getPhotoLoader().close();
		// The test waits at most five seconds for the thread to stop after close.
		loader.join(5000);
		assertFalse(loader.isAlive());
	}
}
