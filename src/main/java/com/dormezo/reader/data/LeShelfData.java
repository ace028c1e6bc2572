/*
 * Keeps the bookshelf: a cached, recency-sorted list of books loaded through ShelfDao, plus the
 * last book and sync anchor kept by ConfigDao. Changes are written to the database and raise
 * refreshCache, so the next read reloads and re-sorts the list. For a logged-in user, adds and
 * deletes call syncShelfBook, which sends local state through LeMessageHandler. The reply arrives
 * on mHandler, which merges server books into the database and then notifies the caller's handler.
 */
package com.dormezo.reader.data;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.dormezo.reader.LeMessageHandler;
import com.dormezo.reader.db.ConfigDao;
import com.dormezo.reader.db.DBHelper;
import com.dormezo.reader.db.ShelfDao;
import com.dormezo.reader.main.LeMainFgActivity;
import com.dormezo.util.Helper;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;

public class LeShelfData {
	public LeReadProgress lastReadProgress;
	/**
	 * True means shelfBookList is stale and must be reloaded from the database before the next
	 * read.
	 */
	public boolean refreshCache = true;
	public List<LeBook> shelfBookList = new ArrayList<LeBook>();
	public ShelfDao shelfDao;
	public ConfigDao configDao;
	 public String anchor;
	     

	/**
	 * The flag is cleared before sort() runs because sort() calls back into this method; with the
	 * flag already false, that inner call does nothing, so the two methods do not recurse.
	 */
	public void refreshBookListCache() {

		if (refreshCache) {
			refreshCache = false;
			shelfBookList = shelfDao.getBookShelfList();
			sort();
		}
	}

	/**
	 * Forces a reload regardless of the flag; syncShelfBook relies on this to build its request
	 * from current database rows.
	 */
	public void loadData() {
		refreshCache = true;
		refreshBookListCache();
		refreshCache = false;

	}

	/**
	 * Both DAOs share the one database handle from DBHelper, so DBHelper must be ready before a
	 * shelf is constructed.
	 */
	public LeShelfData() {
		DBHelper db = DBHelper.getInstance();
		shelfDao = new ShelfDao(db.getSqldb());
		configDao= new ConfigDao(db.getSqldb());
	}

	/**
	 * Orders books newest-read first using ComparatorBook; the refresh at the start makes sure the
	 * list being sorted is current.
	 */
	public void sort() {
		refreshBookListCache();
		ComparatorBook comparator = new ComparatorBook();
		Collections.sort(shelfBookList, comparator);
	}

	/**
	 * Every new book gets status 1; refreshCache is raised, but the list is only reloaded on the
	 * next read.
	 */
	public void addBook(LeBook book) {
		book.setStatus(1);
		shelfDao.addBook(book);
		refreshCache = true;
	}

	/**
	 * Unlike addBook, this reloads the list at once and, for a logged-in user, pushes the shelf to
	 * the server with no reply handler.
	 */
	public void addBookAndSync(LeBook book) {
		book.setStatus(1);
			shelfDao.addBook(book);
		refreshCache = true;
		refreshBookListCache();
		if(LeReaderData.getInstance().user.isLogin()){
			syncShelfBook(null, 0);
		}

	}

	public void clearShelf() {
		shelfDao.deleteAll();
	}

	/**
	 * Books with a positive id lose only their database row; others also have their local file
	 * deleted.
	 */
	public void delBook(LeBook book) {
		if (book.bookId > 0) {
			shelfDao.deleteBook(book);
		} else {
			shelfDao.deleteBook(book);
			Helper.deleteFile(book.getLocalBookfile());
		}
		if(LeReaderData.getInstance().user.isLogin()){
			syncShelfBook(null, 0);
		}
	}

	public void delBook(int bookId, LeBook book) {
		if (bookId > 0) {
			shelfDao.delete(book.bookId);
			Helper.deleteFile(book.getLocalBookfile());
		} else {
			shelfDao.delete(book.bookId);
			Helper.deleteFile(book.getLocalBookfile());
		}
		if(LeReaderData.getInstance().user.isLogin()){
			syncShelfBook(null, 0);
		}
	}

	/**
	 * Reports one more than the number of books; the extra slot holds the add-action placeholder
	 * that getBook returns.
	 */
	public int getBookCount() {
		refreshBookListCache();
		return shelfBookList.size() + 1;
	}

	/**
	 * Example: with three books, getBookCount gives 4 and getBook(3) returns the placeholder with
	 * id -100, because the index has reached the DAO's count. Lower indexes come from the sorted
	 * cache.
	 */
	public LeBook getBook(int index) {
		refreshBookListCache();
		return index >= shelfDao.getCount() ? getAddActionBook() : shelfBookList.get(index);
	}

	public LeBook getBookById(int bookid) {
		return shelfDao.getBookById(bookid);
	}

	public boolean ExistBook(int bookid) {
		return(getBookById(bookid)!=null)? true: false;
	}
	public boolean ExistBook(String url) {
		return (getBookByFile(url)!=null)? true: false;
	}

	public LeBook getBookByUrl(String strUrl) {
		return shelfDao.getBookByUrl(strUrl);
	}

	public LeBook getBookByFile(String strFile) {
		return (strFile != null) ? shelfDao.getBookByFile(strFile) : null;
	}

	/**
	 * Books are matched by path. A book not yet on the shelf is added and synced first. The main
	 * activity is then told which book to read and switched to tab 0, so LeMainFgActivity.self
	 * must be set.
	 */
	public void offLineReadBook(final Activity fromActivity, final LeBook book) {
		LeBook book1 = getBookByUrl(book.getPath());
		if (book1 != null) {
				LeMainFgActivity.self.setReadingBookUrl(book1.getPath());
				LeMainFgActivity.self.SwitchTabFrom(0);
		} else {
			addBookAndSync(book);
			LeMainFgActivity.self.setReadingBookUrl(book.getPath());
			LeMainFgActivity.self.SwitchTabFrom(0);
		}
	}

	/**
	 * The main activity is started, with BackMainTabIndex 0 and the reading URL set beforehand, in
	 * two cases: the book is new, or it is already shelved and fromActivity is not the running main
	 * activity. A shelved book from the main activity leads to no action.
	 */
	public void offLineReadfromsearchBook(final Activity fromActivity, final LeBook book) {
		LeBook book1 = getBookByUrl(book.getPath());
		if (book1 != null) {
            if(fromActivity!=LeMainFgActivity.self) {   //  /non from Main

			   	Intent intent = new Intent(fromActivity, LeMainFgActivity.class);
				LeReaderData.getInstance().BackMainTabIndex = 0;
				LeMainFgActivity.self.setReadingBookUrl( book.path);
				fromActivity.startActivity(intent);

			}
		} else {
			addBookAndSync(book);
			Intent intent = new Intent(fromActivity, LeMainFgActivity.class);
			LeReaderData.getInstance().BackMainTabIndex = 0;
			LeMainFgActivity.self.setReadingBookUrl(book.path);
			fromActivity.startActivity(intent);
		}
	}

	/**
	 * A shelved book is opened either by starting the main activity or, when called from the
	 * running main activity, by switching its tab in place. A new book is added only after the
	 * user confirms in a non-cancelable dialog, and a toast then reports the addition.
	 */
	public void addBookToShelfFrom(final Activity fromActivity, final LeBook book) {
		LeBook book1 = getBookByUrl(book.getPath());
		if (book1 != null) {
			if(fromActivity!=LeMainFgActivity.self) {   //  /non from Main

			   	Intent intent = new Intent(fromActivity, LeMainFgActivity.class);
				LeReaderData.getInstance().BackMainTabIndex = 0;
				LeMainFgActivity.self.setReadingBookUrl( book.path);
				fromActivity.startActivity(intent);

			}else {         //from Main
				LeMainFgActivity.self.setReadingBookUrl(book1.getPath());
				LeMainFgActivity.self.SwitchTabFrom(0);
			}
		} else {
			AlertDialog.Builder alert = new AlertDialog.Builder(fromActivity);
			alert.setTitle("").setMessage("添加《" + book.getName() + "》到书架吗？")
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							addBookAndSync(book);
							dialog.dismiss();
							String strPrompt = "图书《" + book.getName() + "》已经成功添加到书架";
							Toast.makeText(fromActivity, strPrompt, Toast.LENGTH_LONG).show();
						}
					}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});

			alert.create();
			alert.setCancelable(false);

			alert.show();
		}
	}

	// 最后打开的图书
	public String getLastBook() {
		return configDao.getlastbook();
	}

	public void setLastBook(String value) {
		configDao.setlastbook(value);
	}

	/**
	 * Shared placeholder for the add-book slot, created on first request; its id of -100 keeps it
	 * out of syncs, which send only books with a positive id.
	 */
	static LeBook addActionBook = null;

	public static LeBook getAddActionBook() {
		if (addActionBook == null) {
			addActionBook = new LeBook();
			addActionBook.setBookId(-100);
		}
		return addActionBook;
	}

	/**
	 * Loads the stored row first so its book data can be removed before the row itself is deleted.
	 */
	public void removeBook(LeBook book) {
		 LeBook bk=shelfDao.getBookById(book.getBookId());
		 bk.deleteBookData();
		 
		shelfDao.delete(book.getBookId());
	}

	@SuppressLint("HandlerLeak")
	public Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Replies are handled only while the user is logged in; other codes, and replies that
			// arrive after logout, go straight to the default handling.
			if (LeReaderData.getInstance().user.isLogin()) {
				switch (msg.what) {
				// Reply to sendSyncBookShelfMsg: the new anchor is saved for the next request, and
				// then the local and server lists are merged.
				case LeMessageHandler.SyncShelfBook: {
					String response = (String) msg.obj;
					System.out.println("Sync Resp:" + response);
					LeMessageHandler.ShelfResp resp = getMessageHandler().parseSyncBookShelfMsg(msg);
					List<LeMessageHandler.BookReq> lstBookResp = resp.results;
					List<LeBook> listServerBook = resp.booklist;
                    configDao.updateanchor(resp.anchor);

					for (int i = 0; i < lstBookResp.size(); i++) {
						LeMessageHandler.BookReq obj = lstBookResp.get(i);
						{
							LeBook book = getBookById(obj.bookid);
							// A book the server reports with status 1 is set to -1, which keeps it
							// out of the next request, since only status 0 and above is sent.
							if (null != book && (obj.status == 1))
							{	
								book.setStatus(-1);
								LeReaderData.getInstance().shelfData.shelfDao.updateBook(book);
							}
						}
					}
                    
					for (int i = 0; i < listServerBook.size(); i++) {
						LeBook obj = listServerBook.get(i);
						// Server books missing locally are stored with status -1, so the next sync
						// does not send them back.
						if (!ExistBook(obj.getBookId())) {
							obj.setStatus(-1);
							shelfDao.addBook(obj);
						}
					}
					
					if(listServerBook.size() >0){
					  sort();
					}
					
					// Set after sort() so that the next read reloads the list, including the rows
					// just inserted.
					refreshCache = true;

					// The caller of syncShelfBook learns that the merge is done through its own
					// handler, using the command code it supplied.
					if (mReceivedHandler != null) {
						mReceivedHandler.obtainMessage(mRespCmd).sendToTarget();
						mReceivedHandler = null;
					}

					break;
				}
				default:
					break;
				}
			}
			super.handleMessage(msg);
		}
	};

	private LeMessageHandler messageHandler = null;

	/**
	 * Created lazily around mHandler, so every sync reply is delivered to the merge logic above.
	 */
	public LeMessageHandler getMessageHandler() {
		if (messageHandler == null) {
			messageHandler = new LeMessageHandler(mHandler);
		}
		return messageHandler;
	}

	private Handler mReceivedHandler = null;

	private int mRespCmd = 0;

	/**
	 * Stores the completion handler and code, then builds a request from the freshly loaded shelf
	 * and the pending deletions. Only books with a positive id are included. A null handler leaves
	 * a handler still waiting in place; each handler gets one completion message.
	 */
	public void syncShelfBook(Handler handler, int respCmd) {
		loadData();
		if (handler != null) {
			mReceivedHandler = handler;
			mRespCmd = respCmd;
		}

		try {
			int userid = LeReaderData.getInstance().user.getUserid();
			List<LeMessageHandler.BookReq> lstBookReq = new ArrayList<LeMessageHandler.BookReq>();

			for (int index = 0; index < shelfBookList.size(); index++) {
				LeBook book = shelfBookList.get(index);
				// Live books with status 0 or above carry their full reading position; if the
				// recent time cannot be formatted, the request still goes out without it.
				if ((book.getStatus() >= 0) && (book.getBookId() > 0)) {
					LeMessageHandler.BookReq req = new LeMessageHandler.BookReq();
					req.bookid = book.bookId;
					req.status = book.getStatus();
					req.paragraphIndex = book.paragraphIndex;
					req.charIndex = book.charIndex;
					try {
						req.recentTime = Helper.longToString(book.getRecentTime(), "yyyyMMddHHmmss");
					} catch (ParseException e) {
						e.printStackTrace();
					}

					req.curPageIndex = book.curPageIndex;
					req.totalPageCount = book.totalPageCount;
					req.elementIndex = book.elementIndex;
					lstBookReq.add(req);
				}
			}

			for (int index = 0; index < shelfDao.getBookDeleteList().size(); index++) {

				LeBook book = shelfDao.getBookDeleteList().get(index);

				// Deleted books are reported with only their id and status 0.
				if ((book.getStatus() == 0) && (book.getBookId() > 0)) {

					LeMessageHandler.BookReq req = new LeMessageHandler.BookReq();
					req.bookid = book.bookId;
					req.status = book.getStatus();
					lstBookReq.add(req);
				}
			}

			// The anchor saved from the previous reply is sent with this request; each reply then
			// replaces it in the 110 case above.
			anchor=configDao.getanchor();
			getMessageHandler().sendSyncBookShelfMsg(userid, anchor, lstBookReq);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void updateProgress(LeReadProgress prog) {
		lastReadProgress = prog;
	}

	/**
	 * Sorts by getRecentTime in descending order: times 300, 100, 200 come out as 300, 200, 100.
	 * Equal times keep their order because Collections.sort is stable.
	 */
	public class ComparatorBook implements Comparator<LeBook> {

	@Override
	public int compare(LeBook book1, LeBook book2) {
		if(book1.getRecentTime()<book2.getRecentTime()) return 1;
		if(book1.getRecentTime()>book2.getRecentTime()) return -1;
		return 0;
	}
  }

}
