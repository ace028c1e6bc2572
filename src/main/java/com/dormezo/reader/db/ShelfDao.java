/*
 * Stores books in the leshelf table and turns rows back into LeBook objects through getBook.
 * Removal is soft by default: deleteBook sets status to 0, getBookShelfList and getCount keep rows
 * with nonzero status, and getBookDeleteList keeps the rest. delete and deleteAll remove rows for
 * good. Lookups by id, file, url or rowid return the first matching row, or null when none
 * matches.
 */
package com.dormezo.reader.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dormezo.reader.data.LeBook;

import java.util.ArrayList;
import java.util.List;

public class ShelfDao {

	private SQLiteDatabase db;

	public ShelfDao(SQLiteDatabase db) {
		this.db = db;
	}

	// 批量添加书籍
	public void add(List<LeBook> books) {
		// Commits the whole batch at once. An exception from addBook skips
		// setTransactionSuccessful, so every row in the batch is rolled back.
		// SQLiteDatabase.insert reports most failures by returning -1 rather than throwing, so
		// such a row is missing while the rest commit.
		db.beginTransaction(); // 开始事务
		try {
			for (LeBook book : books) {
				addBook(book);
			}
			db.setTransactionSuccessful(); // 设置事务处理成功，不设置会自动回滚不提交
		} finally {
			db.endTransaction(); // 处理完成
		}
	}

	// 添加本地、远程购买书籍
	public void addBook(LeBook book) {

		// 封装对象
		ContentValues values = new ContentValues();
		values.put("bookId", book.bookId);
		values.put("name", book.name);
		values.put("typeId", book.typeId);
		values.put("status", book.getStatus());
		values.put("introduce", book.introduce);
		values.put("author", book.author);
		values.put("path", book.path);
		values.put("price", book.price);
		values.put("imagePath", book.imagePath);
		values.put("thumbnail", book.thumbnail);

		values.put("charIndex", book.charIndex);
		values.put("curPageIndex", book.curPageIndex);
		values.put("elementIndex", book.elementIndex);
		values.put("paragraphIndex", book.paragraphIndex);
		values.put("totalPageCount", book.totalPageCount);

		values.put("curProgress", book.curProgress);
		values.put("localBookfile", book.localBookfile);
		values.put("localCoverfile", book.localCoverfile);

		values.put("bookFile", book.bookFile);
		// 插入表中
		db.insert("leshelf", null, values);
	}

	// 获得书架列表
	public List<LeBook> getBookShelfList() {
		ArrayList<LeBook> bookList = new ArrayList<LeBook>();
		Cursor c = queryTheCursor();
		while (c.moveToNext()) {
			LeBook book = getBook(c);
			// Status 0 marks a soft-deleted book; getBookDeleteList uses the opposite test.
			if (book.getStatus() != 0) {
				bookList.add(book);
			}
		}
		c.close();
		return bookList;
	}

	// 获得删除列表
	public List<LeBook> getBookDeleteList() {
		ArrayList<LeBook> booklist = new ArrayList<LeBook>();
		Cursor c = queryTheCursor();
		while (c.moveToNext()) {
			LeBook book = getBook(c);
			if (book.getStatus() == 0) {
				booklist.add(book);
			}
		}
		c.close();
		return booklist;
	}

	// 获取指定书籍
	public LeBook getBookById(Integer bookid) {
		LeBook book = null;
		Cursor c = db.rawQuery("select * from leshelf where bookId=?",
				new String[] { bookid.toString() });
		// Only the first matching row is converted, since the schema does not make bookId unique.
		if (c.moveToNext()) {
			book = getBook(c);
		}
		c.close();
		return book;
	}

	// 获取指定书籍
	public LeBook getBookByFile(String strFile) {
		LeBook book = null;
		Cursor c = db.rawQuery("select * from leshelf where localBookfile=?",
				new String[] { strFile.toString() });
		if (c.moveToNext()) {
			book = getBook(c);
		}
		c.close();
		return book;
	}

	// 获得数据库中存储的书籍的本地存储信息
	public LeBook getBookByUrl(String strUrl) {
		LeBook book = null;
		Cursor c = db.rawQuery("select *  from leshelf where path=?",
				new String[] { strUrl.toString() });
		if (c.moveToNext()) {
			book = getBook(c);
		}
		c.close();
		return book;
	}

	// 书架中未删除的书籍个数
	public int getCount() {
		Cursor c = db.rawQuery("select * from leshelf where status!=?",
				new String[] { "0" });
		// Rows with a NULL status are not counted either, because status!=? is not true for NULL
		// in SQL.
		int count = c.getCount();
		c.close();
		return count;
	}

	// 书的索引
	public LeBook getBookByIndex(Integer rowIndex) {
		LeBook book = null;
		// rowid is SQLite's implicit row number, not a list position. Gaps left by deleted rows
		// remain, so the nth shelf entry need not have rowid n.
		Cursor c = db.rawQuery("select * from leshelf where rowid=?",
				new String[] { rowIndex.toString() });
		if (c.moveToNext()) {
			book = getBook(c);
		}
		c.close();
		return book;
	}

	// 转换数据到LeBook对象
	public LeBook getBook(Cursor c) {
		LeBook book = new LeBook();
		book.bookId = c.getInt(c.getColumnIndex("bookId"));
		book.name = c.getString(c.getColumnIndex("name"));
		book.typeId = c.getInt(c.getColumnIndex("typeId"));
		book.setStatus(c.getInt(c.getColumnIndex("status")));
		book.introduce = c.getString(c.getColumnIndex("introduce"));
		book.author = c.getString(c.getColumnIndex("author"));
		book.path = c.getString(c.getColumnIndex("path"));
		// Price is not read from the row, so every loaded book has price 0 whatever addBook
		// stored.
		book.price = 0;
		book.imagePath = c.getString(c.getColumnIndex("imagePath"));
		book.thumbnail = c.getString(c.getColumnIndex("thumbnail"));
		book.charIndex = c.getInt(c.getColumnIndex("charIndex"));
		book.curPageIndex = c.getInt(c.getColumnIndex("curPageIndex"));
		book.elementIndex = c.getInt(c.getColumnIndex("elementIndex"));
		book.paragraphIndex = c.getInt(c.getColumnIndex("paragraphIndex"));
		book.totalPageCount = c.getInt(c.getColumnIndex("totalPageCount"));
		book.curProgress = c.getString(c.getColumnIndex("curProgress"));
		// getLong on a null column yields 0.
		book.recentTime = c.getLong(c.getColumnIndex("recentTime"));
		book.mediaProgress = c.getInt(c.getColumnIndex("mediaProgress"));
		book.localBookfile = c.getString(c.getColumnIndex("localBookfile"));
		book.localCoverfile = c.getString(c.getColumnIndex("localCoverfile"));
		book.bookFile = c.getString(c.getColumnIndex("bookFile"));
		return book;
	}

	public void update(LeBook book) {
		db.execSQL("update leshelf set name=? where bookid=?",
				new Object[] { book.getName(), book.getBookId() });
	}

	// 修改书籍记录
	public void updateBook(LeBook book) {

		ContentValues cv = new ContentValues();
		cv.put("status", book.getStatus());
		cv.put("charIndex", book.charIndex);
		cv.put("curPageIndex", book.curPageIndex);
		cv.put("elementIndex", book.elementIndex);
		cv.put("paragraphIndex", book.paragraphIndex);
		cv.put("totalPageCount", book.totalPageCount);
		cv.put("localBookfile", book.getLocalBookfile());
		cv.put("recentTime", book.getRecentTime());
		cv.put("curProgress", book.curProgress);

		// Writes only status, reading position, local file, recent time and progress, to every row
		// sharing the bookId; the changed-row count goes to standard output.
		int i = db.update("leshelf", cv, "bookId = ?", new String[] { ""
				+ book.getBookId() });
		System.out.println("update count=" + i);
	}

	// 将书籍记录标记为已删除
	public void deleteBook(LeBook book) {
		ContentValues cv = new ContentValues();
		cv.put("status", 0);
		db.update("leshelf", cv, "bookId = ?",
				new String[] { "" + book.getBookId() });
	}

	// 删除所有记录
	public void deleteAll() {
		db.delete("leshelf", null, null);
		// Also empties ledata, so the anchor, bookstore address and last book go too; the next
		// getanchor reinserts the default anchor.
		db.delete("ledata", null, null);
	}

	// 删除指定书籍的记录
	public void delete(Integer bookid) {
		db.execSQL("delete from leshelf where bookId=?",
				new Object[] { bookid.toString() });
	}

	// 获得所有记录
	public Cursor queryTheCursor() {
		// The caller owns the returned cursor and must close it, as the list methods do.
		Cursor c = db.rawQuery("SELECT * FROM leshelf", null);
		return c;
	}

	public void closeDB() {
		// Closes the handle given to the constructor, so other objects sharing that handle lose it
		// as well.
		db.close();
	}
}
