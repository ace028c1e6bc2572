/*
 * Drives the main screen's store and user-center tabs against a local server started in setUp and
 * stopped in tearDown. It covers the store WebView's URLs and its link and JavaScript-dialog
 * handling, and the LeHandler bridge that pages use to add or read books. It also covers the login
 * round-trip, the recommended-keyword search leading to a detail page, the profile, about and
 * share entries, the hidden server setting, and the share menu. startMain must run before any
 * helper that uses main or controller. Work posted to the main thread is drained by idling the
 * looper, and work done off it is polled with waitFor.
 */
package com.dormezo.reader.main;

import static com.dormezo.AppTestSupport.api;
import static com.dormezo.AppTestSupport.click;
import static com.dormezo.AppTestSupport.login;
import static com.dormezo.AppTestSupport.register;
import static com.dormezo.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dormezo.AppTestSupport;
import com.dormezo.reader.R;
import com.dormezo.reader.data.LeBook;
import com.dormezo.reader.data.LeReaderData;
import com.dormezo.reader.db.ConfigDao;
import com.dormezo.reader.db.DBHelper;
import com.dormezo.reader.webview.JavaScriptHandler;
import com.dormezo.thirdsdk.ShareTo;
import com.dormezo.view.PullToRefreshWebView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.LeReaderServer;

@RunWith(RobolectricTestRunner.class)
public class StoreAndUserCenterTest {
	private LeReaderServer server;
	/**
	 * Kept so tests can pause and resume the activity and so trigger its onResume handling.
	 */
	private ActivityController<LeMainFgActivity> controller;
	private LeMainFgActivity main;

	@Before
	public void setUp() throws Exception {
		server = AppTestSupport.startServerAndApp();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Tests call this only after any registration or config change that must already be in place
	 * when the activity is created.
	 */
	private void startMain() {
		controller = Robolectric.buildActivity(LeMainFgActivity.class).setup();
		main = controller.get();
	}

	/**
	 * Switches to the store tab and returns the WebView inside the pull-to-refresh container,
	 * which is what loads the pages.
	 */
	private WebView storePage() {
		click(main, R.id.bookstore);
		return ((PullToRefreshWebView) main.findViewById(R.id.fg_connect)).getRefreshableView();
	}

	/** Plays the store page's part: its buttons call the handler bound as "LeHandler". */
	private void page(WebView web, int cmd, int bookId, String name, String file) throws Exception {
		// Fetches the object registered on the WebView under that name, which is what the page's
		// script would call.
		JavaScriptHandler js = (JavaScriptHandler) shadowOf(web).getJavascriptInterface("LeHandler");
		// The message carries cmd, the book id and name, and cover and book URLs under the
		// server's files/ path; for bookId 1001 the cover is files/cover1001.png. In these tests
		// cmd 1 leads to an add prompt and cmd 2 to reading.
		js.sendMessage(new JSONObject().put("cmd", cmd).put("bookid", bookId).put("bookname", name)
				.put("img", server.root() + "files/cover" + bookId + ".png")
				.put("bookurl", server.root() + "files/" + file).toString());
		// The handler's work lands on the main looper, so the looper is drained before the caller
		// checks dialogs or the shelf.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Presses the positive button of the most recent alert dialog, then drains the looper so its
	 * click handling finishes.
	 */
	private static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String latestPrompt() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/**
	 * Returns the next started-activity intent recorded for that activity, or null if none was
	 * started; each call consumes one intent.
	 */
	private Intent next(android.app.Activity from) {
		return shadowOf(from).getNextStartedActivity();
	}

	/**
	 * Asks the server, with the current session's RSID, for its shelf, sending an empty anchor and
	 * no client books. It then scans booklist under presp.pdata for the id, returning false if it
	 * is absent.
	 */
	private boolean onServerShelf(int bookId) throws Exception {
		JSONArray books = api(server, "sync_book_shelf", new JSONObject().put("anchor", "")
				.put("client_books", new JSONArray()), LeReaderData.getInstance().RSID)
				.getJSONObject("presp").getJSONObject("pdata").getJSONArray("booklist");
		for (int i = 0; i < books.length(); i++) {
			if (books.getJSONObject(i).getInt("bookId") == bookId) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void theStoreTabLoadsTheServersPage() {
		startMain();
		// The store tab loads the index page under the configured root, asking for six items.
		assertEquals(server.root() + "m/index?model=mfront_book&action=indexData&maxResult=6",
				shadowOf(storePage()).getLastLoadedUrl());
	}

	@Test
	public void linksToOtherSitesOpenInTheBrowserAndAConfirmClosedWithBackIsAnswered() {
		startMain();
		WebView web = storePage();
		WebViewClient client = shadowOf(web).getWebViewClient();
		// false lets the WebView load a URL under the server root itself; true means the app took
		// over a foreign URL by starting an ACTION_VIEW intent for it.
		assertFalse(client.shouldOverrideUrlLoading(web, server.root() + "m/index?model=mfront_book&action=detail&bookId=1001"));
		assertTrue(client.shouldOverrideUrlLoading(web, "http://other.example/"));
		Intent open = next(main);
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("http://other.example/", open.getDataString());

		// JsResult cannot be built normally, so Robolectric makes one whose shadow records whether
		// it was cancelled or confirmed.
		JsResult result = Shadow.newInstanceOf(JsResult.class);
		shadowOf(web).getWebChromeClient().onJsConfirm(web, server.root(), "确定吗？", result);
		// Cancelling the dialog, as Back would, must cancel the JS result so the page's confirm
		// call gets an answer.
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(result).wasCancelled());
	}

	@Test
	public void aStorePageThatAnswers404FallsBackToTheAssetPage() throws Exception {
		// The root is switched to a path the server answers with 404, before the activity starts
		// so that the store reads it at creation.
		new ConfigDao(DBHelper.getInstance().getSqldb()).updatesettingdata(server.root() + "gone/");
		startMain();
		final WebView web = storePage();
		// The fallback happens asynchronously, so waitFor polls until the last loaded URL is the
		// bundled asset page.
		waitFor(() -> "file:///android_asset/404.html".equals(shadowOf(web).getLastLoadedUrl()));
	}

	@Test
	public void addsABookFromTheStoreOrOpensItFromTheShelf() throws Exception {
		// The account must exist on the server before login, so registration happens first.
		register(server, "reader1", "secret1", "13800000001");
		startMain();
		login(server, "reader1", "secret1");
		WebView web = storePage();
		page(web, 1, 1001, "山间小记", "shanjian.txt");
		// Accepting the add prompt shelves the book locally and shows a toast. It also syncs the
		// book to the server, which waitFor polls for because the upload is asynchronous.
		confirm();
		assertTrue(ShadowToast.showedToast("图书《山间小记》已经成功添加到书架"));
		assertNotNull(LeReaderData.getInstance().shelfData.getBookById(1001));
		waitFor(() -> onServerShelf(1001));

		// Sending the add again for an already shelved book starts no activity; the main screen
		// shows its shelf tab and prompts to download the book first.
		page(web, 1, 1001, "山间小记", "shanjian.txt");
		assertNull(next(main)); // the main screen switches its own tab
		assertTrue(main.findViewById(R.id.fg_bookShelf).isShown());
		assertTrue(latestPrompt().startsWith("需要先下载《山间小记》"));

		// Back on the store, the next return to the main screen keeps it.
		storePage();
		// A pause/resume cycle simulates returning to the main screen; the store panel must still
		// be showing afterwards.
		controller.pause().resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.findViewById(R.id.fg_connect).isShown());
	}

	@Test
	public void readsABookNowFromTheStore() throws Exception {
		startMain();
		WebView web = storePage();
		// cmd 2 needs no confirmation: the book is shelved at once, the shelf tab is shown and a
		// download prompt appears.
		page(web, 2, 1003, "海边的信", "haibian.txt");
		assertNotNull(LeReaderData.getInstance().shelfData.getBookById(1003));
		assertTrue(main.findViewById(R.id.fg_bookShelf).isShown());
		assertTrue(latestPrompt().startsWith("需要先下载《海边的信》"));
	}

	@Test
	public void aStoreActionThatNeedsALoginOpensTheLoginAndIsCalledBack() throws Exception {
		register(server, "reader1", "secret1", "13800000001");
		startMain();
		WebView web = storePage();
		JavaScriptHandler js = (JavaScriptHandler) shadowOf(web).getJavascriptInterface("LeHandler");
		// Before login the bridge reports an empty account string.
		assertEquals("", js.getLoginAccount());
		// cmd 100 is an action that needs a login; with none, the handler starts LeFrameFgActivity
		// with flg 1 instead.
		js.sendMessage("{cmd:100}");
		shadowOf(Looper.getMainLooper()).idle();
		Intent open = next(main);
		assertEquals(LeFrameFgActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(1, open.getIntExtra("flg", 0));

		login(server, "reader1", "secret1");
		// After logging in, resuming the main activity makes the handler call back into the page
		// by evaluating commitComment(), and the bridge now reports the account.
		controller.pause().resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("commitComment()", shadowOf(web).getLastEvaluatedJavascript());
		assertEquals("reader1", js.getLoginAccount());
	}

	@Test
	public void recommendedNamesLeadToASearchAndADetailPage() throws Exception {
		startMain();
		storePage();
		// The search button loads the recommended names asynchronously; waitFor waits until
		// strbook is set, and a frame with flg 9 is then started.
		click(main, R.id.btn_search);
		waitFor(() -> LeReaderData.getInstance().strbook != null);
		Intent open = next(main);
		assertEquals(9, open.getIntExtra("flg", 0));
		// The frame is built from the recorded intent because Robolectric does not start it on its
		// own.
		final LeFrameFgActivity frame = Robolectric.buildActivity(LeFrameFgActivity.class, open).setup().get();

		// Searching with no keyword only shows a toast.
		click(frame, R.id.fg_btnSearch);
		assertTrue(ShadowToast.showedToast("请输入搜索关键字"));
		LinearLayout keywords = (LinearLayout) frame.findViewById(R.id.fg_keywordsflow);
		// The recommendations fill the keyword flow with three views; the third is tapped as the
		// search term.
		assertEquals(3, keywords.getChildCount());
		View letter = keywords.getChildAt(2);
		assertEquals("海边的信", ((TextView) letter).getText().toString());
		letter.performClick();
		// Tapping it runs a search that finishes asynchronously; the count label then reads one
		// book.
		waitFor(() -> "共1本".equals(((TextView) frame.findViewById(R.id.fg_tv_allnum)).getText().toString()));
		ListView results = (ListView) frame.findViewById(R.id.fg_myexam_listview);
		results.performItemClick(null, 0, 0);
		shadowOf(Looper.getMainLooper()).idle();

		WebView detail = (WebView) frame.findViewById(R.id.fg_webview_bookdetail);
		assertEquals(server.root() + "m/index?model=mfront_book&action=detail&bookId=1003",
				shadowOf(detail).getLastLoadedUrl());
		// The detail page uses the same bridge, so adding from it works as it does on the store.
		page(detail, 1, 1003, "海边的信", "haibian.txt");
		confirm();
		assertNotNull(LeReaderData.getInstance().shelfData.getBookById(1003));

		// Reading from the detail page shelves the book and starts the main activity. The main
		// activity then holds the book URL to read, and BackMainTabIndex is 0.
		page(detail, 2, 1001, "山间小记", "shanjian.txt");
		assertNotNull(LeReaderData.getInstance().shelfData.getBookById(1001));
		assertEquals(LeMainFgActivity.class.getName(), next(frame).getComponent().getClassName());
		assertEquals(server.root() + "files/shanjian.txt", main.getReadingBookUrl());
		assertEquals(0, LeReaderData.getInstance().BackMainTabIndex);
	}

	@Test
	public void theUserCenterOpensTheProfileTheAboutBoxAndTheShareChooser() throws Exception {
		register(server, "reader1", "secret1", "13800000001");
		startMain();
		click(main, R.id.usercenter);
		// Before login the photo only shows a login toast; after login it starts a frame with flg
		// 3.
		click(main, R.id.fg_cover_user_photo);
		assertTrue(ShadowToast.showedToast("请先登录"));
		login(server, "reader1", "secret1");
		click(main, R.id.fg_cover_user_photo);
		assertEquals(3, next(main).getIntExtra("flg", 0));

		click(main, R.id.fg_aboutus);
		Dialog about = ShadowDialog.getLatestDialog();
		assertTrue(about instanceof LeUserCenterFragment.AboutDialog && about.isShowing());

		// Share opens a system chooser with its caption as the title, whose inner intent's text
		// includes the app download URL.
		click(main, R.id.fg_share);
		Intent chooser = next(main);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("分享到", chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(LeReaderData.getInstance().apkDownloadUrl));
	}

	@Test
	public void fourQuickTapsOpenTheServerSetting() throws Exception {
		startMain();
		// A shelved book lets the test confirm that changing the server empties the shelf.
		LeBook book = new LeBook();
		book.setBookId(1001);
		book.setPath("p");
		LeReaderData.getInstance().shelfData.addBook(book);
		click(main, R.id.usercenter);
		// Four taps on fg_click reveal the setting entry; its visibility is polled because the
		// reveal may not happen at once.
		for (int i = 0; i < 4; i++) {
			click(main, R.id.fg_click);
		}
		waitFor(() -> main.findViewById(R.id.fg_setting).getVisibility() == View.VISIBLE);

		click(main, R.id.fg_setting);
		AlertDialog setting = ShadowAlertDialog.getLatestAlertDialog();
		// The setting dialog's view is an EditText prefilled with the current root.
		EditText root = (EditText) shadowOf(setting).getView();
		assertEquals(server.root(), root.getText().toString());
		root.setText(server.root() + "v2/");
		// Confirming a new root updates both the in-memory AppRootUrl and the stored setting, and
		// empties the local shelf.
		confirm();
		assertEquals(server.root() + "v2/", LeReaderData.getInstance().AppRootUrl);
		assertEquals(server.root() + "v2/", LeReaderData.getInstance().shelfData.configDao.getsettingdata());
		assertNull(LeReaderData.getInstance().shelfData.getBookById(1001));
	}

	@Test
	public void theShareMenuHasSevenEntriesAndSharesToQqAndQzone() {
		startMain();
		// ShareTo shows a dialog with a seven-entry grid; the first two entries are tapped.
		new ShareTo(main).shareMessage("乐阅读", "一起来读书", server.root(), server.root() + "files/cover1001.png");
		GridView menu = (GridView) ShadowDialog.getLatestDialog().findViewById(R.id.gridview);
		assertEquals(7, menu.getAdapter().getCount());
		menu.performItemClick(null, 0, 0);
		menu.performItemClick(null, 1, 1);
		shadowOf(Looper.getMainLooper()).idle();
		// Each tap shows a toast naming its entry, and the latest toast must not report an error
		// from the share callback.
		assertTrue(ShadowToast.showedToast("菜单[QQ]点击了."));
		assertTrue(ShadowToast.showedToast("菜单[QQ空间]点击了."));
		assertTrue(!ShadowToast.getTextOfLatestToast().startsWith("onError"));
	}

	@Test
	public void thePageAsksWhetherABookIsShelvedOrDownloaded() throws Exception {
		startMain();
		WebView web = storePage();
		JavaScriptHandler js = (JavaScriptHandler) shadowOf(web).getJavascriptInterface("LeHandler");
		LeBook book = new LeBook();
		book.setBookId(1001);
		book.setPath(server.root() + "files/shanjian.txt");
		LeReaderData.getInstance().shelfData.addBook(book);
		// isAddToShelf looks the id up on the local shelf; isDownloaded stays false until a local
		// file is recorded.
		assertTrue(js.isAddToShelf(1001));
		assertTrue(!js.isAddToShelf(1003));
		assertTrue(!js.isDownloaded(1001));
		// A temporary file is saved as the book's local file through shelfDao, after which
		// isDownloaded turns true.
		book.setLocalBookfile(java.io.File.createTempFile("book", ".txt").getPath());
		LeReaderData.getInstance().shelfData.shelfDao.updateBook(book);
		assertTrue(js.isDownloaded(1001));

		// A message without cmd and one that is not JSON are both ignored: no dialog appears and
		// nothing is shelved.
		js.sendMessage("{bookid:1003}");
		js.sendMessage("not json");
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertNull(LeReaderData.getInstance().shelfData.getBookById(1003));
	}
}
