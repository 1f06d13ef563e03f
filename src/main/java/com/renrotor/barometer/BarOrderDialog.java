/*
 * Shows one stored item's name, picture and price in a dialog and lets the user set an order count
 * with plus and minus buttons or by typing. Call setItemId first, because startCustomDialog loads
 * the item by that id. startCustomDialog must run before getCount or getItemName, since they read
 * views it assigns. After dismissal the caller checks getAction for ADD and reads getCount to
 * learn what was ordered.
 */
package com.renrotor.barometer;

import android.app.AlertDialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.NumberFormat;

public class BarOrderDialog extends AlertDialog {
	private SQLiteDatabase _db;
	private long _itemId;
	public static final int ADD = 3;
	public static final int REMOVE = 2;
	public static final int EDIT = 1;
	/**
	 * Stays 0 unless the add button accepted a count and set ADD.
	 */
	private int _action = 0;
	static final int DIALOG_HELLO_ID = 0;	
	TextView _textName;
	EditText _count;
	Context _context;
	
	public BarOrderDialog(Context context, SQLiteDatabase db)
	{
		super(context);
		_context = context;
		_db = db;
	}
	
	public void startCustomDialog() {
	   LayoutInflater factory = LayoutInflater.from(_context);
	   final View barOrderDialog = factory.inflate(R.layout.bar_order_dialog, null, false);
	   Item item = ItemManager.getItem(_db, _itemId);
	   _textName = (TextView)barOrderDialog.findViewById(R.id.dialog_name);
	   _textName.setText(item.getName());
	   ImageView icon = (ImageView)barOrderDialog.findViewById(R.id.dialog_icon);
	   icon.setImageBitmap(PictureManager.getPicture(item, true));
	   icon.setAdjustViewBounds(true);
	   TextView text_price = (TextView)barOrderDialog.findViewById(R.id.dialog_price);
	   NumberFormat currencyFormatter = Locale.getCurrencyFormatter();
	   // If price is not set don't display it
	   if( item.getPrice() >= 0.00 ) {
		   text_price.setText(_context.getString(R.string.price_dialog) + " " + currencyFormatter.format(item.getPrice()));
	   }
	   
	   
	   _count = (EditText)barOrderDialog.findViewById(R.id.order_count);
	   // Puts the cursor after the first character of the count field's initial text.
	   _count.setSelection(1);
	   ImageButton plus_order_button = (ImageButton)barOrderDialog.findViewById(R.id.order_plus_button);
	   ImageButton minus_order_button = (ImageButton)barOrderDialog.findViewById(R.id.order_minus_button);
	   plus_order_button.setOnClickListener(new View.OnClickListener(){
		   public void onClick(View v) {
			   // An empty field is ignored; unparsable text comes back as -1 from checkInteger, so
			   // "abc" becomes "0" after a toast.
			   if ( _count.getText().toString().equals("") == false) {
				   int count = checkInteger(_count.getText().toString());
				   _count.setText(Integer.toString(count + 1));
				   // Moves the cursor to the end of the new number, e.g. after "10".
				   _count.setSelection(Integer.toString(count + 1).length());
			   }
			   
		   }
	   });
	   
	   minus_order_button.setOnClickListener(new View.OnClickListener(){
		   public void onClick(View v) {
			   if ( _count.getText().toString().equals("") == false )
			   {
				   int count = checkInteger(_count.getText().toString());
				   // Keeps the count at 1 or more: 2 becomes 1, 1 stays 1, and -1 from unparsable
				   // text leaves the field unchanged.
				   if(count > 1) {
					   _count.setText(Integer.toString(count - 1));
					   _count.setSelection(Integer.toString(count - 1).length());
				   }
			   }
		   }
	   });
	   
	   Button button_add = (Button)barOrderDialog.findViewById(R.id.dialog_button_add);
	   button_add.setOnClickListener( new View.OnClickListener()
	   {
		   public void onClick(View v) {
			   // Closes the dialog with ADD only for a non-empty value other than "0" that parses
			   // as an int.
			   if( !_count.getText().toString().equals("") &&
				   !_count.getText().toString().equals("0") &&
				   (checkInteger(_count.getText().toString()) != -1)	   ) {
				   setAction(ADD);
				   dismiss();
			   }
			   // Unparsable text, such as a number beyond int range, is reset to "0", which the
			   // next press rejects until the user changes it.
			   if(checkInteger(_count.getText().toString()) == -1)
			   {
				   _count.setText("0");
			   }
		   }
	   });
	   
	   setView( barOrderDialog );                                                             
	}
	
	public void setItemId(long id)
	{
		_itemId = id;
	}
	public long getItemId() {
		return _itemId;
	}
	
	public int getAction() {
		return _action;
	}
	public void setAction(int action) {
		_action = action;
	}
	public int getCount() {
	   // Returns -1, and shows a toast, when the field does not hold a valid int.
	   return checkInteger(_count.getText().toString());
	}
	
	public String getItemName() {
		return (String) _textName.getText();
	}
	
	/**
	 * Parses the count, and on any parse failure (empty, non-digit or overflowing text, e.g.
	 * "3000000000") shows a toast and returns -1. Every caller, including getCount, can therefore
	 * raise that toast.
	 */
	public int checkInteger(String count)
	{
		int  counter = 0;
	  	try	{
	  		counter = Integer.parseInt(count);
		}
		catch (Exception e) {
			String toast_msg = _context.getString(R.string.toast_msg_too_long );
			Toast toast = Toast.makeText(_context, toast_msg, Toast.LENGTH_SHORT);
			toast.show();
			counter = -1;
		}
		return counter;
	}

}
