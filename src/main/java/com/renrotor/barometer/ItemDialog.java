/*
 * Shows one stock item in a dialog and lets the user either ask for it to be edited or delete it
 * at once. The caller builds it with an open database, calls setItemId and then startCustomDialog,
 * shows it, and reads getAction after it is dismissed. The whole view is built in one pass from
 * the Item that ItemManager loads, and the Remove handler deletes that same loaded object.
 */
package com.renrotor.barometer;

import android.app.AlertDialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.TreeSet;

/**
 * Shows one item of the stock. After dismissal the caller reads getAction(): EDIT when Edit was
 * pressed, REMOVE once the item has been deleted, 0 otherwise.
 */
public class ItemDialog extends AlertDialog {
	/**
	 * Belongs to the caller; nothing here closes it.
	 */
	private SQLiteDatabase _db;
	private long _itemId;
	public static final int REMOVE = 2;
	public static final int EDIT = 1;
	/**
	 * Only the two buttons change this, so closing with Back or a touch outside leaves it at 0.
	 */
	private int _action = 0;
	Context _context;

	public ItemDialog(Context context, SQLiteDatabase db)
	{
		super(context);
		_context = context;
		_db = db;
	}

	/**
	 * setItemId must be called first, because the item is loaded from _itemId. Call this before
	 * the dialog is first shown so setView takes effect.
	 */
	public void startCustomDialog() {
	   LayoutInflater factory = LayoutInflater.from(_context);
	   final View itemDialog = factory.inflate(R.layout.item_dialog, null, false);
	   // Loaded once; what the dialog shows is a snapshot and does not follow later changes in the
	   // database.
	   final Item item = ItemManager.getItem(_db, _itemId);
	   ((TextView)itemDialog.findViewById(R.id.dialog_name)).setText(item.getName());
	   ImageView icon = (ImageView)itemDialog.findViewById(R.id.dialog_icon);
	   icon.setImageBitmap(PictureManager.getPicture(item, true));
	   icon.setAdjustViewBounds(true);
	   NumberFormat currencyFormatter = Locale.getCurrencyFormatter();
	   ((TextView)itemDialog.findViewById(R.id.dialog_price)).setText(_context.getString(R.string.price_dialog) + " " + currencyFormatter.format(item.getPrice()));
	   ((TextView)itemDialog.findViewById(R.id.dialog_tags)).setText(TextUtils.join(" ", new TreeSet<String>(item.getTags())));

	   Button button_edit = (Button)itemDialog.findViewById(R.id.dialog_button_edit);
	   button_edit.setOnClickListener( new View.OnClickListener()
	   {
		   public void onClick(View v) {
			   setAction(EDIT);
			   // Edit only records the choice and closes; the editing itself is up to the caller.
			   dismiss();
		   }
	   });

	   Button button_remove = (Button)itemDialog.findViewById(R.id.dialog_button_remove);
	   button_remove.setOnClickListener( new View.OnClickListener()
	   {
		   public void onClick(View v) {
			   // The row is deleted before REMOVE is set, so by the time the caller reads REMOVE
			   // the item is already gone.
			   ItemManager.deleteItem(_db, item);
			   setAction(REMOVE);
			   dismiss();
		   }
	   });

	   setView( itemDialog );
	}

	public void setItemId(long id)
	{
		_itemId = id;
	}

	public int getAction() {
		return _action;
	}
	public void setAction(int action) {
		_action = action;
	}
}
