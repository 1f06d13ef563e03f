package com.renrotor.barometer;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DatabaseRulesTest {

	static String column(SQLiteDatabase db, String sql) {
		Cursor c = db.rawQuery(sql, null);
		c.moveToFirst();
		String value = c.getString(0);
		c.close();
		return value;
	}
}
