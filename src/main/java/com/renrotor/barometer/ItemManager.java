/*
 * Stores sale items in SQLite across four tables kept in step: ITEMS for the item rows, TAGS for
 * distinct tag names, REL_ITEM_TAG linking the two, and ITEMS_FTS, a full-text table keyed by the
 * same _id. Writes resolve tag names to tag ids, inserting missing tags, link them to the item,
 * and refresh the lowercased, accent-stripped name and tags in ITEMS_FTS. Reads go through
 * loadItemFromCursor, which sets only the fields whose columns the cursor has, and loadTags adds
 * the tags. View cursors join ITEMS_FTS when a filter is given and sort with getOrderBySentence,
 * which updateTemporalPosition also uses to rewrite temporal_position.
 */
package com.renrotor.barometer;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Abstract and made only of static methods; each one works on the database handle its caller
 * passes in.
 */
abstract class ItemManager
{
	/**
	 * Looks the item up by primary key and returns it with its tags loaded, or null when no row
	 * has that id.
	 */
	static Item getItem(SQLiteDatabase db, long id)
	{
		String[] selectionArgs={String.valueOf(id)};
		
		Cursor c;
		c=db.query("ITEMS",null,"_id=?",selectionArgs,null,null,null);
		Item item=null;
		c.moveToFirst();
		// An empty cursor reports isAfterLast even after moveToFirst, so this check is what turns
		// "no row" into a null result.
		if (!c.isAfterLast())
		{
			item=loadItemFromCursorWithTags(db,c);
		}
		c.close();
		return item;
	}

	/**
	 * Matches on both name and by_default = 1; if several rows match, only the first is returned.
	 */
	static Item getDefaultItem(SQLiteDatabase db,String name)
	{
		Log.i("getDefaultItem","NAME = "+name);
		String[] selectionArgs={name,"1"};
		
		Cursor c;
		c=db.query("ITEMS",null,"name=? AND by_default=?",selectionArgs,null,null,null);
		Item item=null;
		c.moveToFirst();
		if (!c.isAfterLast())
		{
			item=loadItemFromCursorWithTags(db,c);
		}
		c.close();
		return item;
	}

	/**
	 * Returns every item sorted by upper(name), so the order ignores case; with a null projection
	 * the query selects the values of the projection map.
	 */
	static Cursor getItemsCursor(SQLiteDatabase db)
	{
		SQLiteQueryBuilder builder=new SQLiteQueryBuilder();

		Map<String,String> map=new HashMap<String,String>();
		map.put("_id","_id as _id");
		// Same key as the line above, so this replaces it and _id maps to the bare column.
		map.put("_id","_id");
		map.put("name","name");
		map.put("icon","icon");
		map.put("has_external_picture","has_external_picture");
		map.put("by_default","by_default");
		map.put("price","price");
		map.put("units_sold","units_sold");
		map.put("temporal_position","temporal_position");
		map.put("last_sold_date","last_sold_date");
		map.put("is_new","is_new");
		builder.setTables("ITEMS");
		builder.setProjectionMap(map);
		return builder.query(db,null,null,null,null,null,"upper(name)");
	}
	

	static Cursor getCursorForView(SQLiteDatabase db,String filter)
	{
		// order_method is stored as a string and parsed here; a stored value that is not an
		// integer makes parseInt throw NumberFormatException.
		SharedPreferences sharedPreferences=PreferenceManager.getDefaultSharedPreferences(BarometerApp.getContext());
		return getCursorForView(db,
				filter,
				sharedPreferences.getBoolean("realtime_mode",false),
				Integer.parseInt(sharedPreferences.getString("order_method", PreferencesActivity.ORDERBY_DEFAULT)));
	}

	/**
	 * A null or blank filter lists all items; otherwise only items whose ITEMS_FTS row matches are
	 * returned, in the same column set and order.
	 */
	static Cursor getCursorForView(SQLiteDatabase db,String filter,boolean realTimeOrderMode,int orderByType)
	{
		SQLiteQueryBuilder builder=new SQLiteQueryBuilder();

		Map<String,String> map=new HashMap<String,String>();
		map.put("_id","item._id as _id");
		map.put("_id","item._id");
		map.put("name","item.name");
		map.put("icon","item.icon");
		map.put("has_external_picture","item.has_external_picture");
		map.put("price","item.price");
		map.put("is_new","item.is_new");
		builder.setProjectionMap(map);
		
		Cursor c;
		if (filter==null || filter.trim().length()==0)
		{
			builder.setTables("ITEMS item");
			c=builder.query(db,null,null,null,null,null,getOrderBySentence(realTimeOrderMode, orderByType));
		}
		else
		{
			// Decompose filter, convert to lower, take accents off and append "*" to each word
			String convertedFilter=CurrentDatabase.removeAccents(filter.replaceAll("[,\\.\\-]", " ").toLowerCase().replaceAll("(\\p{Space}|$)+", "* ")); 
			// The join on _id is why every ITEMS_FTS row must carry its item's _id.
			builder.setTables("ITEMS item INNER JOIN ITEMS_FTS fts ON (item._id = fts._id) ");
			c=builder.query(db,null,"fts.ITEMS_FTS match ?",new String[]{convertedFilter},null,null,getOrderBySentence(realTimeOrderMode, orderByType));
		}
		
		return c;
	}
	
	/**
	 * Runs without its own transaction; the id returned by the ITEMS insert is set on the passed
	 * item and reused as the key for the link rows and the ITEMS_FTS row.
	 */
	static long createItem(SQLiteDatabase db,Item item)
	{
		ContentValues itemRow=new ContentValues();
		itemRow.put("name",item.getName());
		itemRow.put("icon",item.getIconResourceName());
		itemRow.put("has_external_picture",item.hasExternalPicture());
		itemRow.put("by_default",item.getByDefault());
		itemRow.put("price",item.getPrice());
		itemRow.put("units_sold",item.getUnitsSold());
		itemRow.put("temporal_position", item.getTemporalPosition());
		itemRow.put("is_new", item.isNew());
		// With no sold date the column is left out of the insert rather than written.
		if (item.getLastSoldDate()!=null)
		{
			String strDate=CurrentDatabase.convertJavaToSQLiteDate(item.getLastSoldDate());
			itemRow.put("last_sold_date", strDate);
		}

		long itemId=db.insert("ITEMS",null,itemRow);
		item.setId(itemId);

		// Returns the tag ids as a set, existing or newly inserted, so each tag is linked once.
		Set<Long> tagIds=storeTags(db,item.getTags());

		for (long tagId:tagIds)
		{
			ContentValues row=new ContentValues();
			row.put("item_id",itemId);
			row.put("tag_id",tagId);
			db.insert("REL_ITEM_TAG",null,row);
		}
		
		ContentValues itemFtsRow=new ContentValues();
		itemFtsRow.put("_id",itemId);
		// The name is lowercased before accents are removed, matching the lowercased filter built
		// in getCursorForView.
		itemFtsRow.put("name",CurrentDatabase.removeAccents(item.getName().toLowerCase()));
		itemFtsRow.put("tags",CurrentDatabase.removeAccents(item.getJoinedTags()));

		db.insert("ITEMS_FTS",null,itemFtsRow);
		
		return itemId;
	}

	static void clearNewItems(SQLiteDatabase db)
	{
		ContentValues itemRow=new ContentValues();
		itemRow.put("is_new",false);
		// A null where clause updates every row.
		db.update("ITEMS", itemRow, null, null);
	}

	
	/**
	 * All writes share one transaction; if any step throws, setTransactionSuccessful is skipped
	 * and endTransaction rolls everything back.
	 */
	static void updateItem(SQLiteDatabase db, Item item)
	{
		db.beginTransaction();
		try
		{
			ContentValues itemRow=new ContentValues();
			itemRow.put("name",item.getName());
			itemRow.put("icon",item.getIconResourceName());
			itemRow.put("has_external_picture",item.hasExternalPicture());
			itemRow.put("by_default",item.getByDefault());
			itemRow.put("price",item.getPrice());
			itemRow.put("units_sold",item.getUnitsSold());
			itemRow.put("temporal_position", item.getTemporalPosition());
			itemRow.put("is_new", item.isNew());
			// Unlike createItem's insert, an update without a date leaves the stored
			// last_sold_date unchanged instead of clearing it.
			if (item.getLastSoldDate()!=null)
			{
				String strDate=CurrentDatabase.convertJavaToSQLiteDate(item.getLastSoldDate());
				itemRow.put("last_sold_date", strDate);
			}
			db.update("ITEMS",itemRow,"_id="+String.valueOf(item.getId()),null);
	
			updateTags(db,item);
	
			ContentValues itemFtsRow=new ContentValues();
			itemFtsRow.put("name",CurrentDatabase.removeAccents(item.getName().toLowerCase()));
			itemFtsRow.put("tags",CurrentDatabase.removeAccents(item.getJoinedTags()));
			db.update("ITEMS_FTS",itemFtsRow,"_id="+String.valueOf(item.getId()),null);
	
			db.setTransactionSuccessful();
		}
		finally
		{
			db.endTransaction();
		}
	}

	/**
	 * Removes the item's links, any tags left unused, its ITEMS and ITEMS_FTS rows, and its
	 * picture, then its order entries and widget data after the transaction ends.
	 */
	static void deleteItem(SQLiteDatabase db, Item item)
	{
	   long itemId=item.getId();

	   db.beginTransaction();
	   try 
	   {
			db.delete("REL_ITEM_TAG","item_id="+String.valueOf(item.getId() ),null);
			// Must come after the item's links are deleted, so tags used only by this item become
			// orphans and are removed.
			db.execSQL("DELETE FROM TAGS WHERE _id NOT IN (SELECT DISTINCT tag_id FROM REL_ITEM_TAG)");
			db.delete("ITEMS","_id="+String.valueOf(item.getId()),null);
			db.delete("ITEMS_FTS","_id="+String.valueOf(item.getId()),null);
			db.setTransactionSuccessful();
		    
			// Runs after the transaction is marked successful but before endTransaction commits
			// it.
			PictureDatabase.deletePicture(item.getId());
	   }
	   finally
	   {
	       db.endTransaction();
	   }

	   // itemId was read before the transaction and is still valid here, after the ITEMS row is
	   // gone.
	   if( OrderManager.existsItemInOrder(db, item.getId()) )
	   {
		   OrderManager.deleteEntriesForItem(db, item.getId());
	   }

	   AddWidget.updateWidgets(BarometerApp.getContext(), db, itemId);
	   AddWidget.deleteItem(db, itemId);
	}

	/**
	 * Ids are collected and the cursor closed before deleting, and each delete goes through
	 * deleteItem so its tags, FTS row, picture, orders and widgets are cleaned up too; every item
	 * gets its own transaction.
	 */
	static void deleteDefaultItems(SQLiteDatabase db)
	{
		Cursor c=db.rawQuery("SELECT _id FROM ITEMS WHERE by_default<> '0'", null);
		List<Long> idList=new ArrayList<Long>();
		if (c.getCount()>0)
		{
			c.moveToFirst();
			while (!c.isAfterLast())
			{
				idList.add(c.getLong(0));
				c.moveToNext();
			}
		}
		c.close();
		
		for (Long id:idList)
		{
			Item item=new Item(id);
			deleteItem(db,item);
		}
	}

	static long itemsCount(SQLiteDatabase db)
	{
		String sql="SELECT COUNT(*) FROM ITEMS";
		SQLiteStatement statement=db.compileStatement(sql);
		long count=statement.simpleQueryForLong();
		statement.close();
		return count;
	}
	

	/**
	 * Sorts items by the real-time order for orderByType, which ignores the current
	 * temporal_position, and stores count-1 down to 0 as the new positions. Example: three items
	 * sorted A, B, C get 2, 1, 0, so sorting temporal_position DESC keeps A first.
	 */
	static void updateTemporalPosition(SQLiteDatabase db,int orderByType)
	{
		// be careful!: temporal_position is ASC in database and the items order is DESC
		
		SQLiteQueryBuilder builder=new SQLiteQueryBuilder();
		builder.setTables("ITEMS item");
		String[] projectionIn={"_id"};
		Cursor c=builder.query(db, projectionIn, null,null, null, null, getOrderBySentence(true,orderByType));
		if (c.getCount()>0)
		{
			int numItem=1;
			c.moveToFirst();
			db.beginTransaction();
			try
			{
				while (!c.isAfterLast())
				{
					int temp=c.getCount()-numItem;
					// The column index is looked up on every row, though it does not change
					// between rows.
					int colId=c.getColumnIndexOrThrow("_id");
					db.execSQL("UPDATE ITEMS SET temporal_position="+temp+" WHERE _id="+String.valueOf(c.getInt(colId)));
					c.moveToNext();
					numItem++;
				}
				db.setTransactionSuccessful();
			}
			finally
			{
				db.endTransaction();
			}
		}
		c.close();
	}

	/**
	 * Example: realTimeOrderMode false with ORDERBY_ALPHABETHICAL yields "item.temporal_position
	 * DESC,upper( item.name) ASC". Columns use the item alias, so the calling query must name
	 * ITEMS as item.
	 */
	static String getOrderBySentence(boolean realTimeOrderMode,int orderByType)
	{
		String orderBy="";
		
		// realtime_mode: ignore temporal position
		if (!realTimeOrderMode)
		{
			orderBy="item.temporal_position DESC,";
		}

		switch(orderByType)
		{
			case PreferencesActivity.ORDERBY_LASTSOLDDATE: // Date first, name second
				orderBy+="item.last_sold_date DESC,upper( item.name) ASC";
				break;
			case PreferencesActivity.ORDERBY_ALPHABETHICAL: // Name
				orderBy+="upper( item.name) ASC";
				break;
			case PreferencesActivity.ORDERBY_MAXSELLED: // Most sold first, name and last sold date second and third order criteria
				orderBy+="item.units_sold DESC,upper( item.name) ASC,last_sold_date DESC"; 
				break;
			// Any unrecognised orderByType sorts the same way as ORDERBY_LASTSOLDDATE.
			default: // Date first, name second
				orderBy+="item.last_sold_date DESC,upper( item.name) ASC";
		}
		return orderBy;
	}
	
	/**
	 * Tags are matched by exact text, and missing ones are inserted; an empty set gives an empty
	 * result.
	 */
	private static Set<Long> storeTags(SQLiteDatabase db, Set<String> tags)
	{
		Set<Long> tagIds=new HashSet<Long>();

		for (String tag:tags)
		{
			Cursor c=db.query("TAGS",new String[]{"_id"},"tag=?",new String[]{tag},null,null,null);
			// A fresh cursor sits before the first row, so isAfterLast is true here only when the
			// query found nothing.
			if (c.isAfterLast())
			{
				// I have to insert it
				ContentValues row=new ContentValues();
				row.put("tag", tag);
				long newId=db.insert("TAGS", null, row);
				tagIds.add(newId);
			}
			else
			{
				// I already have it
				c.moveToFirst();
				long newId=c.getLong(0);
				tagIds.add(newId);
			}
			c.close();
		}
		return tagIds;
	}
		
	/**
	 * TMP_DELETE_TAGS collects the ids of tags the item keeps. After the loop, links to other tags
	 * are deleted, tags with no links left are removed, and the table is dropped; a link row is
	 * inserted only when missing, so none is duplicated.
	 */
	private static void updateTags(SQLiteDatabase db, Item item)
	{
		db.execSQL("CREATE TEMPORARY TABLE TMP_DELETE_TAGS ( _id INTEGER PRIMARY KEY);");
		
		for (String tag:item.getTags())
		{
			long tagId;
			Cursor c=db.query("TAGS",new String[]{"_id"},"tag=?",new String[]{tag},null,null,null);
			if (c.getCount()==0)
			{
				// Have to insert tag
				ContentValues row=new ContentValues();
				row.put("tag", tag);
				tagId=db.insert("TAGS", null, row);
			}
			else
			{
				// Already exists tag
				c.moveToFirst();
				tagId=c.getLong(0);
			}
			c.close();

			c=db.query("REL_ITEM_TAG",new String[]{"item_id"},"item_id=? AND tag_id=?",new String[] { String.valueOf(item.getId()),String.valueOf(tagId) },null,null,null);
			if (c.getCount()==0)
			{
				// Force insert tag for item
				ContentValues rowRelation=new ContentValues();
				rowRelation.put("item_id",item.getId());
				rowRelation.put("tag_id",tagId);
				db.insert("REL_ITEM_TAG",null,rowRelation);
			}
			c.close();
			
			// Set the tag not to delete
			ContentValues rowTmp=new ContentValues();
			rowTmp.put("_id",tagId);
			db.insert("TMP_DELETE_TAGS",null,rowTmp);
		}
		
		// Needs every kept tag id already in TMP_DELETE_TAGS, otherwise links just added would be
		// removed again.
		db.execSQL("DELETE FROM REL_ITEM_TAG WHERE item_id="+String.valueOf(item.getId())+" AND tag_id NOT IN (SELECT _id FROM TMP_DELETE_TAGS)");					   
		db.execSQL("DELETE FROM TAGS WHERE _id NOT IN (SELECT DISTINCT tag_id FROM REL_ITEM_TAG)");

		db.execSQL("DROP TABLE TMP_DELETE_TAGS");
	}
	
	/**
	 * Clears the item's tags first, so loading them again replaces them instead of adding
	 * duplicates.
	 */
	private static void loadTags(SQLiteDatabase db, Item item)
	{
		Cursor c=db.query(
				     "REL_ITEM_TAG rel INNER JOIN TAGS tags ON ( tags._id = rel.tag_id )",
				     new String[] { "tags.tag" },
				     "rel.item_id="+String.valueOf(item.getId()),null,null,null, null);
		item.clearTags();
		c.moveToFirst();
		while (!c.isAfterLast())
		{
			item.addTag(c.getString(0));
			c.moveToNext();
		}
		c.close();
	}
	
	/**
	 * Only _id is required (getColumnIndexOrThrow throws if it is missing); every other field is
	 * set only when its column is present, so both projections in this class work. Flags are
	 * stored as integers, where any nonzero value means true.
	 */
	static Item loadItemFromCursor(Cursor c)
	{
		int colId=c.getColumnIndexOrThrow("_id");
		Item item=new Item(c.getInt(colId));

		int col=c.getColumnIndex("name");
		if (col!=-1) {item.setName(c.getString(col)); }

		col=c.getColumnIndex("icon");
		if (col!=-1) { item.setIconResourceName(BarometerApp.getContext(),c.getString(col)); }
		
		col=c.getColumnIndex("has_external_picture");
		if (col!=-1) { item.setHasExternalPicture(c.getInt(col)!=0); }
		
		col=c.getColumnIndex("by_default");
		if (col!=-1) { item.setByDefault(c.getInt(col)!=0);	}
		
		col=c.getColumnIndex("price");
		if (col!=-1) { item.setPrice(c.getDouble(col)); }

		col=c.getColumnIndex("units_sold");
		if (col!=-1) { item.setUnitsSold(c.getInt(col)); }
		
		col=c.getColumnIndex("temporal_position");
		if (col!=-1) { item.setTemporalPosition(c.getInt(col)); }

		col=c.getColumnIndex("last_sold_date");
		// A NULL date leaves the item's last sold date unset.
		if (col!=-1) { if (!c.isNull(col)) { Date date=CurrentDatabase.convertSQLiteToJavaDate(c.getString(col));item.setLastSoldDate(date); } }

		col=c.getColumnIndex("is_new");
		if (col!=-1) { item.setNew(c.getInt(col)!=0); }
		
		return item;
	}
	
	static int loadItemIdFromCursor(Cursor c)
	{
		int colId=c.getColumnIndexOrThrow("_id");
		return c.getInt(colId);
	}

	/**
	 * Needs the database as well as the cursor, because tags come from REL_ITEM_TAG and TAGS; the
	 * cursor must already be on a row.
	 */
	static Item loadItemFromCursorWithTags(SQLiteDatabase db,Cursor c)
	{
		Item item=loadItemFromCursor(c);
		loadTags(db,item);
		return item;
	}
}
