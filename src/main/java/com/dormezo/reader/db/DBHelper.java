/*
 * Opens the app's SQLite database through one process-wide helper and defines its schema: the book
 * shelf, a name/value table for cached settings, and a per-thread download log. setContext must be
 * called before the first getInstance, which creates the helper and opens a writable database.
 * releaseInstance closes it and clears the singleton, so the next getInstance reopens it.
 */
package com.dormezo.reader.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {

	private final static String DATABASE_NAME = "lereader.db";
	private final static int DATABASE_VERSION = 1;

	private SQLiteDatabase sqldb;
	/**
	 * Passed to the constructor only on the first getInstance; a later setContext does not change
	 * an existing instance.
	 */
	private static Context sContext = null;
	private static DBHelper dbHelper = null;

	public static void setContext(Context context) {
		sContext = context;
	}

	public static DBHelper getInstance() {
		if (dbHelper == null) {
			dbHelper = new DBHelper(sContext);
			dbHelper.openDb();
		}
		return dbHelper;
	}

	public static void releaseInstance() {
		if (dbHelper != null) {
			dbHelper.closeDb();
		}
		dbHelper = null;
	}

	public DBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Runs when getWritableDatabase finds no database yet; IF NOT EXISTS makes running it again
	 * harmless.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// 创建书籍管理表;
		db.execSQL("CREATE TABLE IF NOT EXISTS leshelf("
				+ "bookId INTEGER,"
				+ "name VARCHAR(255),"// 书名
				+ "typeId INTEGER,"
				+ "status INTEGER,"// 0-删除
				+ "introduce TEXT,"// 书籍介绍.
				+ "author VARCHAR(255),"// 作者名字
				+ "path VARCHAR(255),"// 下载地址
				+ "price INTEGER," // 图书价格
				+ "imagePath VARCHAR(255)," // 图片路劲
				+ "thumbnail VARCHAR(255)," // 缩略图路径
				+ "charIndex INTEGER,"// 书的阅读位置
				+ "curPageIndex INTEGER,"// 当前阅读书页序号
				+ "elementIndex INTEGER,"// 书页中当前阅读信息
				+ "paragraphIndex INTEGER,"// 段落中的位置
				+ "totalPageCount INTEGER,"// 总页个数
				+ "curProgress VARCHAR(255)," // 当前阅读进度
				+ "mediaProgress INTEGER," // 当前阅读的语音位置
				+ "localBookfile VARCHAR(255)," // 本地图书文件
				+ "localCoverfile VARCHAR(255)," // 本地图书封面文件
				+ "recentTime  INTEGER," // 最近阅读时间
				+ "bookFile VARCHAR(255)" + ")");

		// 创建书城地址和最后打开的本地书籍存储表,用于缓存
		db.execSQL("CREATE TABLE IF NOT EXISTS ledata("
				+ "id  INTEGER PRIMARY KEY AUTOINCREMENT, " + "name VARCHAR, "
				+ "value VARCHAR)");

		// 创建文件下载表
		db.execSQL("CREATE TABLE IF NOT EXISTS filedownlog (id integer primary key autoincrement, "
				+ "downpath varchar(100), "
				+ "threadid INTEGER, "
				+ "downlength INTEGER)");
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
	}

	/**
	 * Runs only when DATABASE_VERSION is raised above the stored version, and it adds the same
	 * column whatever oldVersion is.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("ALTER TABLE leshelf ADD COLUMN other STRING");
	}

	private boolean openDb() {
		boolean bval = true;
		sqldb = this.getWritableDatabase();
		if (sqldb != null) {
			bval = false;
		}
		return bval;
	}

	private void closeDb() {
		sqldb.close();
		sqldb = null;
	}

	/**
	 * Returns null once releaseInstance has closed this instance.
	 */
	public SQLiteDatabase getSqldb() {
		return sqldb;
	}

}
