/*
 * Robolectric tests that fix the database rules the screens rely on, by calling ItemManager,
 * OrderManager and CurrentDatabase directly: search matching, item sort order, date text, tag
 * sharing, and order totals and units. Each test gets a handle from Screens in @Before and closes
 * it in @After. The column and names helpers read a result and close its cursor themselves, so no
 * test leaves a cursor open.
 */
package com.renrotor.barometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

/**
 * The rules the jobs rest on: search, item order, dates, tags and the order's totals and units.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseRulesTest {
	SQLiteDatabase db;

	@Before
	public void open() {
		db = Screens.db();
	}

	@After
	public void close() {
		db.close();
	}

	/**
	 * Only for queries that return at least one row: with none, moveToFirst returns false and
	 * getString fails on the cursor's position.
	 */
	static String column(SQLiteDatabase db, String sql) {
		Cursor c = db.rawQuery(sql, null);
		c.moveToFirst();
		String value = c.getString(0);
		c.close();
		return value;
	}

	/**
	 * A new cursor starts before the first row, so moveToNext visits every row. The cursor is
	 * closed here, so callers must not use it afterwards.
	 */
	static List<String> names(Cursor c) {
		List<String> names = new ArrayList<String>();
		while (c.moveToNext()) {
			names.add(c.getString(c.getColumnIndexOrThrow("name")));
		}
		c.close();
		return names;
	}

	List<String> search(String filter) {
		// Realtime on and order method 1, the name order, so results come back in a known order.
		return names(ItemManager.getCursorForView(db, filter, true, 1));
	}

	@Test
	public void searchMatchesWordPrefixesOfNamesAndTagsIgnoringCaseAndAccents() {
		Screens.addItem("Café con leche", 1.2, "Hot");
		Screens.addItem("Red wine", 3, "glass");
		Screens.addItem("Crème brûlée", 4, "dessert");
		assertEquals(Arrays.asList("Café con leche"), search("CAFE"));
		assertEquals(Arrays.asList("Crème brûlée"), search("brulee"));
		assertEquals(Arrays.asList("Café con leche"), search("hot"));
		// Every word must be a prefix of some word in the item's name or tags: "red" matches the
		// name and "gla" the tag.
		assertEquals(Arrays.asList("Red wine"), search("red gla"));
		// The hyphen splits the text into two words, and both match "Red wine".
		assertEquals(Arrays.asList("Red wine"), search("red-wine"));
		// "wine" and "hot" each match a different item and no item matches both, so the result is
		// empty.
		assertEquals(Arrays.asList(), search("wine hot"));
		// A blank filter does not narrow the list, so all three items come back.
		assertEquals(3, search("  ").size());
	}

	@Test
	public void itemsSortByPositionThenByTheOrderMethod() {
		long apple = Screens.addItem("apple juice", 2);
		long beer = Screens.addItem("Beer", 2);
		long cider = Screens.addItem("Cider", 2);
		// Cider gets 1 unit and apple 2 + 1 = 3, with the newest order; beer gets none.
		OrderManager.createOrder(db, cider, 1);
		OrderManager.createOrder(db, apple, 2);
		OrderManager.createOrder(db, apple, 1);
		// Methods 0 and 2 both give apple, cider, beer here, since that follows both units sold
		// and recency. Method 1 sorts by name ignoring case.
		assertEquals(Arrays.asList("apple juice", "Cider", "Beer"), names(ItemManager.getCursorForView(db, null, true, 0)));
		assertEquals(Arrays.asList("apple juice", "Beer", "Cider"), names(ItemManager.getCursorForView(db, null, true, 1)));
		assertEquals(Arrays.asList("apple juice", "Cider", "Beer"), names(ItemManager.getCursorForView(db, null, true, 2)));
		// The stored positions are fixed before beer's 5 units are added. Without realtime those
		// positions decide the order; with realtime, beer's 5 units put it first.
		ItemManager.updateTemporalPosition(db, 1);
		OrderManager.createOrder(db, beer, 5);
		// without realtime the stored positions (alphabetical here) come first
		assertEquals(Arrays.asList("apple juice", "Beer", "Cider"), names(ItemManager.getCursorForView(db, null, false, 2)));
		assertEquals(Arrays.asList("Beer", "apple juice", "Cider"), names(ItemManager.getCursorForView(db, null, true, 2)));
	}

	@Test
	public void datesKeepTheirTimeAndSortAsTimeDoes() {
		// Neighbouring values differ by one millisecond and by whole hours, so the round trip
		// checks the milliseconds field, and the order of the text is checked as the second and
		// hour digits roll over.
		Date[] dates = { new Date(999), new Date(1000), new Date(9 * 3600000L), new Date(10 * 3600000L), new Date(1767225600000L) };
		for (int i = 0; i < dates.length; i++) {
			String text = CurrentDatabase.convertJavaToSQLiteDate(dates[i]);
			assertEquals(dates[i], CurrentDatabase.convertSQLiteToJavaDate(text));
			if (i > 0) {
				// The dates are listed in ascending order, so each text must compare greater than
				// the one before it.
				assertTrue(text.compareTo(CurrentDatabase.convertJavaToSQLiteDate(dates[i - 1])) > 0);
			}
		}
		assertEquals("creme brulee", CurrentDatabase.removeAccents("crème brûlée"));
	}

	@Test
	public void tagsAreSharedSuggestedAndDroppedWhenNoItemUsesThem() {
		long beer = Screens.addItem("Beer", 2, "glass", "draught");
		Screens.addItem("Wine", 3, "glass", "red");
		// "glass" is used by both items but stored once: three tag rows, not four.
		assertEquals("3", column(db, "SELECT count(*) FROM TAGS"));
		Cursor c = CurrentDatabase.getTagSuggestions(db, null);
		List<String> all = new ArrayList<String>();
		while (c.moveToNext()) {
			all.add(c.getString(0));
		}
		c.close();
		assertEquals(Arrays.asList("draught", "glass", "red"), all);
		// "gl" becomes the LIKE pattern "gl%", which matches only "glass".
		c = CurrentDatabase.getTagSuggestions(db, "gl");
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals("glass", c.getString(0));
		c.close();

		Item item = ItemManager.getItem(db, beer);
		item.setTags(new HashSet<String>(Arrays.asList("lager")));
		ItemManager.updateItem(db, item);
		// Replacing Beer's tags drops "draught" because no item uses it any more, keeps "glass"
		// because Wine still does, and adds "lager".
		assertEquals("glass,lager,red", column(db, "SELECT group_concat(tag) FROM (SELECT tag FROM TAGS ORDER BY tag)"));
		assertEquals(Arrays.asList("Beer"), search("lager"));
		assertEquals(Arrays.asList("Wine"), search("glass"));
	}

	@Test
	public void totalsAddUpUnitsPricesAndDates() {
		long beer = Screens.addItem("Beer", 1.5);
		long wine = Screens.addItem("Wine", 3);
		// For an empty order the test expects zero items and a null oldest date.
		OrderManager.Totals empty = OrderManager.getTotals(db);
		assertEquals(0, empty.numberOfItems);
		assertNull(empty.olderDate);
		OrderManager.createOrder(db, beer, 2);
		OrderManager.createOrder(db, wine, 1);
		OrderManager.Totals t = OrderManager.getTotals(db);
		assertEquals(2, t.numberOfOrders);
		assertEquals(3, t.numberOfItems);
		// 2 × 1.5 + 1 × 3 = 6.0. numberOfOrders counts entries (2) while numberOfItems adds up
		// their units (3).
		assertEquals(6.0, t.totalPrice, 1e-9);
		assertTrue(!t.olderDate.after(t.newerDate));
		// getFirstOrderDate returns milliseconds, equal to getTime of the oldest date in the
		// totals.
		assertEquals(t.olderDate.getTime(), OrderManager.getFirstOrderDate(db));
	}

	@Test
	public void unitChangesNeverGoBelowZeroAndAdditionsAdd() {
		long beer = Screens.addItem("Beer", 1.5);
		long first = OrderManager.createOrder(db, beer, 2).getPosition();
		long position = OrderManager.createOrder(db, beer, 3).getPosition();
		// Units sold follow the order's entries: 2 + 3 = 5.
		assertEquals(5, ItemManager.getItem(db, beer).getUnitsSold());
		// Taking 4 from the 3-unit entry removes that entry and lowers units sold only by the 3 it
		// held: 5 − 3 = 2.
		OrderManager.modifyOrder(db, String.valueOf(position), -4);
		assertEquals(2, ItemManager.getItem(db, beer).getUnitsSold());
		assertEquals("1", column(db, "SELECT count(*) FROM CURRENT_ORDER"));
		// Adding 5 to the first entry gives 2 + 5 = 7, and units sold rise by the same 5, from 2
		// to 7.
		OrderManager.modifyOrder(db, String.valueOf(first), 5);
		assertEquals("7", column(db, "SELECT units FROM CURRENT_ORDER"));
		assertEquals(7, ItemManager.getItem(db, beer).getUnitsSold());

		// Units sold is forced to 1, below the 7 units in the order, so the deletion would go
		// below zero; the test expects it to stop at 0. deleteOneItem on an empty order then
		// leaves it empty without failing.
		db.execSQL("UPDATE ITEMS SET units_sold=1");
		OrderManager.deleteOrder(db, 1);
		assertEquals(0, ItemManager.getItem(db, beer).getUnitsSold());
		assertTrue(OrderManager.isOrderEmpty(db));
		OrderManager.deleteOneItem(db, beer);
		assertTrue(OrderManager.isOrderEmpty(db));
	}
}
