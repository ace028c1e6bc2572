/*
 * Keeps small named settings as name/value rows in the ledata table: the sync anchor, the
 * bookstore address and the last opened local book. It also holds a static counter that hands out
 * negative local IDs, saved through SharedPreferences. Each getter looks up one row by its name
 * column, and when the row is missing it inserts a default, falls back to another value or returns
 * null.
 */
package com.dormezo.reader.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dormezo.reader.data.LeReaderData;

public class ConfigDao {

	/**
	 * Database handle used by the instance methods; this class never opens or closes it.
	 */
	private SQLiteDatabase sqliteDB;

	public ConfigDao(SQLiteDatabase db) {
		this.sqliteDB = db;
	}

	public boolean existItem(String strName) {
		return false;
	}

	public String getStringValue(String strName) {
		return "";
	}

	public int getIntValue(String strName) {
		return 0;
	}

	public long getLongValue(String strName) {
		return 0;
	}

	public boolean getBoolValue(String strName) {
		return false;
	}

	public void setValue(String strName, String strValue) {

	}

	public void setValue(String strName, int nValue) {

	}

	public void setValue(String strName, long lValue) {

	}

	public void setValue(String strName, boolean lValue) {

	}

	public void delValue(String strName) {

	}

	// 获取生成下载本地负数ID
	public static int nativeID = 0;

	/**
	 * Decrements before returning, so from a loaded -1003 the next ID is -1004. The counter lives
	 * only in memory, so saveNBId must follow for it to survive a restart.
	 */
	public static int counter(Context context) {
		nativeID--;
		return nativeID;
	}

	public static void saveNBId(Context context) {
		// Mode 0 is MODE_PRIVATE; commit writes synchronously before returning.
		SharedPreferences sp = context.getSharedPreferences("couter_NBId", 0);
		SharedPreferences.Editor ed = sp.edit();
		ed.putInt("count", nativeID);
		ed.commit();
	}

	public static void getNBId(Context context) {
		SharedPreferences sp = context.getSharedPreferences("couter_NBId", 0);
		// Falls back to -1000 when nothing was saved, so the first ID on a fresh install is -1001.
		// Call this before counter, or counting starts from 0.
		nativeID = sp.getInt("count", -1000);
	}

	// 更新增量 (最后一次更新时间)
	public void updateanchor(String anchor) {
		ContentValues cv = new ContentValues();
		cv.put("value", anchor);
		cv.put("name", "anchor");
		// Only updates, so nothing changes until getanchor has created the anchor row.
		sqliteDB.update("ledata", cv, "name = ?", new String[] { "anchor" });
	}

	// 获取增量
	public String getanchor() {
		String anchor = null;
		Cursor c = sqliteDB.rawQuery("select * from ledata where name=?",
				new String[] { "anchor" });
		c.moveToFirst();
		// A missing row is inserted with the fixed initial anchor, and that value is returned, so
		// later updateanchor calls have a row to change.
		if (c.getCount() == 0) {
			// 初始化时间
			anchor = "20010101020305";
			ContentValues cv = new ContentValues();
			cv.put("value", anchor);
			cv.put("name", "anchor");
			sqliteDB.insert("ledata", null, cv);
		} else {
			anchor = c.getString(c.getColumnIndex("value"));
		}
		c.close();
		return anchor;
	}

	// 设置书城地址
	public void updatesettingdata(String url) {
		ContentValues values = new ContentValues();
		values.put("value", url);
		values.put("name", "url");
		int n = sqliteDB.update("ledata", values, "name = ?",
				new String[] { "url" });
		// The insert runs only when no row matched, which keeps a single url row.
		if (n == 0) {
			sqliteDB.insert("ledata", null, values);
		}
	}

	// 获取书城地址
	public String getsettingdata() {
		String url = null;
		Cursor c = sqliteDB.rawQuery("select * from ledata where name=?",
				new String[] { "url" });
		c.moveToFirst();
		if (c.getCount() == 0) {
			// The default root address is returned but not stored.
			url = LeReaderData.getInstance().AppRootUrl;
		} else {
			url = c.getString(c.getColumnIndex("value"));
		}
		c.close();
		return url;
	}

	// 设置最后打开的本地书
	public void setlastbook(String lastbook) {
		Cursor c = sqliteDB.rawQuery("select * from ledata where name=?",
				new String[] { "lastbook" });
		c.moveToFirst();
		ContentValues cv = new ContentValues();
		cv.put("value", lastbook);
		cv.put("name", "lastbook");
		if (c.getCount() == 0) {
			sqliteDB.insert("ledata", null, cv);
		} else {
			sqliteDB.update("ledata", cv, "name = ?",
					new String[] { "lastbook" });
		}
		c.close();
	}

	// 获取最后打开的本地书
	public String getlastbook() {
		String lastbook = null;
		Cursor c = sqliteDB.rawQuery("select * from ledata where name=?",
				new String[] { "lastbook" });
		c.moveToFirst();
		if (c.getCount() == 0) {
			lastbook = null;
		} else {
			lastbook = c.getString(c.getColumnIndex("value"));
		}
		c.close();
		return lastbook;
	}
}
