/*
 * Runs the bookshelf of LeMainFgActivity against a local LeReaderServer and checks its jobs:
 * opening a book in FBReader at its stored page, downloading one first, deleting, syncing, the
 * recent-book button, audio playback in the frame with flg 11, and importing local files through
 * FileManager. Books go onto the shelf directly through shelfData, and backToShelf cycles the
 * activity so the grid shows them. The grid's last cell is the add-book slot, which adapter counts
 * include and cellOf skips.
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
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.SeekBar;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.TextView;

import com.dormezo.AppTestSupport;
import com.dormezo.filemanager.FileBrowser;
import com.dormezo.filemanager.FileManager;
import com.dormezo.media.MediaFragment;
import com.dormezo.media.Player;
import com.dormezo.reader.R;
import com.dormezo.reader.data.LeBook;
import com.dormezo.reader.data.LeReaderData;
import com.dormezo.rt.RtProgressDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

import org.geometerplus.android.fbreader.FBReader;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;

import server.LeReaderServer;

@RunWith(RobolectricTestRunner.class)
public class BookshelfJobsTest {
	private LeReaderServer server;
	private ActivityController<LeMainFgActivity> controller;
	private LeMainFgActivity main;
	private GridView grid;

	@Before
	public void setUp() throws Exception {
		server = AppTestSupport.startServerAndApp();
		// The controller is kept so the activity's lifecycle can be cycled later.
		controller = Robolectric.buildActivity(LeMainFgActivity.class).setup();
		main = controller.get();
		grid = (GridView) main.findViewById(R.id.fg_bookShelf);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** A catalogue book as the store hands it over, with its local copy when downloaded. */
	private LeBook shelve(int bookId, String name, String file, boolean downloaded) throws Exception {
		LeBook book = new LeBook();
		book.setBookId(bookId);
		book.setName(name);
		// The path points at the server's file, which the download step fetches; a downloaded book
		// also gets a copy from stubs/server/files in DataPath as its local file.
		book.setPath(server.root() + "files/" + file);
		if (downloaded) {
			File local = new File(LeReaderData.getInstance().DataPath, file);
			Files.copy(new File("stubs/server/files", file).toPath(), local.toPath(), StandardCopyOption.REPLACE_EXISTING);
			book.setLocalBookfile(local.getPath());
		}
		LeReaderData.getInstance().shelfData.addBook(book);
		return book;
	}

	/** Leaves the shelf and comes back to it, as after another screen. */
	private void backToShelf() {
		// Goes through pause, stop and restart back to resume, as on return from another screen,
		// then idles the looper so posted work runs.
		controller.pause().stop().restart().start().resume();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private int cellOf(String name) {
		// Stops before the last cell, the add-book slot.
		for (int i = 0; i < grid.getAdapter().getCount() - 1; i++) {
			if (name.equals(LeReaderData.getInstance().shelfData.getBook(i).getName())) {
				return i;
			}
		}
		throw new AssertionError(name + " is not on the shelf");
	}

	private void tap(String name) {
		int cell = cellOf(name);
		// Clicks as the grid would, with the view the adapter builds for that cell.
		grid.performItemClick(grid.getAdapter().getView(cell, null, grid), cell, cell);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Intent nextScreen() {
		return shadowOf(main).getNextStartedActivity();
	}

	private static void confirm(boolean yes) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(yes ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private JSONObject serverBook(String sid, int bookId) throws Exception {
		// An empty anchor and no client books ask for the session's whole shelf, so this returns
		// the server's copy of the book or null.
		JSONArray books = api(server, "sync_book_shelf", new JSONObject().put("anchor", "")
				.put("client_books", new JSONArray()), sid).getJSONObject("presp").getJSONObject("pdata")
				.getJSONArray("booklist");
		for (int i = 0; i < books.length(); i++) {
			if (books.getJSONObject(i).getInt("bookId") == bookId) {
				return books.getJSONObject(i);
			}
		}
		return null;
	}

	@Test
	public void opensADownloadedBookAtItsPlaceAndStoresAndSyncsWhereReadingStopped() throws Exception {
		register(server, "reader1", "secret1", "13800000001");
		login(server, "reader1", "secret1");
		LeBook book = shelve(1001, "山间小记", "shanjian.txt", true);
		book.curPageIndex = 1;
		book.totalPageCount = 7;
		LeReaderData.getInstance().shelfData.shelfDao.updateBook(book);
		backToShelf();

		tap("山间小记");
		Intent open = nextScreen();
		assertEquals(FBReader.class.getName(), open.getComponent().getClassName());
		assertEquals(book.localBookfile, open.getStringExtra("le_book_file"));
		ActivityController<FBReader> reader = Robolectric.buildActivity(FBReader.class, open).setup();
		String text = new String(Files.readAllBytes(new File(book.localBookfile).toPath()), "UTF-8");
		View shown = ((ViewGroup) reader.get().findViewById(android.R.id.content)).getChildAt(0);
		// Stored page 1 shows the second PAGE_CHARS slice, so pages count from 0.
		assertEquals(text.substring(FBReader.PAGE_CHARS, 2 * FBReader.PAGE_CHARS), ((TextView) shown).getText().toString());
		// A click turns to the next page, so leaving stores page 2.
		shown.performClick();
		reader.get().onBackPressed();

		backToShelf();
		LeBook stored = LeReaderData.getInstance().shelfData.getBookById(1001);
		// Example: with PAGE_CHARS 1000 and 2500 characters, pages is (2500+999)/1000 = 3 and the
		// cell shows 2/3 as 66.67%.
		int pages = (text.length() + FBReader.PAGE_CHARS - 1) / FBReader.PAGE_CHARS;
		assertEquals(2, stored.curPageIndex);
		assertEquals(pages, stored.totalPageCount);
		// Leaving the reader sets the recent time to a clock time in milliseconds.
		assertTrue(stored.getRecentTime() > 1000000000000L);
		String percent = new java.text.DecimalFormat("0.00%").format(2.0 / pages);
		assertEquals(percent, ((TextView) grid.getAdapter().getView(cellOf("山间小记"), null, grid)
				.findViewById(R.id.book_progress)).getText().toString());
		final String sid = LeReaderData.getInstance().RSID;
		// The page reaches the server by a later sync, so it is polled for.
		waitFor(() -> serverBook(sid, 1001) != null);
		assertEquals(2, serverBook(sid, 1001).getInt("curPageIndex"));
	}

	@Test
	public void downloadsABookThatIsNotOnTheDeviceThenOpensIt() throws Exception {
		shelve(1003, "海边的信", "haibian.txt", false);
		shelve(1009, "不存在的书", "missing.txt", false);
		backToShelf();

		tap("海边的信");
		// A book without a local file asks before downloading; yes shows an RtProgressDialog while
		// it loads.
		confirm(true);
		assertTrue(ShadowDialog.getLatestDialog() instanceof RtProgressDialog);
		waitFor(() -> {
			Intent open = nextScreen();
			return open != null && open.getComponent().getClassName().equals(FBReader.class.getName());
		});
		File local = new File(LeReaderData.getInstance().DataPath, "haibian.txt");
		assertEquals(local.getPath(), LeReaderData.getInstance().shelfData.getBookById(1003).localBookfile);
		// The download must match the server's file byte for byte and become the book's local
		// file.
		assertTrue(java.util.Arrays.equals(Files.readAllBytes(new File("stubs/server/files/haibian.txt").toPath()),
				Files.readAllBytes(local.toPath())));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		tap("不存在的书");
		confirm(true);
		// A file the server lacks ends in a network error toast and no reader.
		waitFor(() -> ShadowToast.showedToast("网络连接错误"));
		assertNull(nextScreen());
	}

	@Test
	public void deletesABookByALongPressKeepingOrRemovingItsFile() throws Exception {
		LeBook kept = shelve(1001, "山间小记", "shanjian.txt", true);
		LeBook removed = shelve(1003, "海边的信", "haibian.txt", true);
		backToShelf();

		int cell = cellOf("山间小记");
		grid.getOnItemLongClickListener().onItemLongClick(grid, null, cell, cell);
		// With the checkbox untouched the book goes but its file stays; 2 is one book plus the
		// slot.
		confirm(true);
		assertEquals(2, grid.getAdapter().getCount());
		assertTrue(new File(kept.localBookfile).exists());
		assertTrue(ShadowToast.showedToast("成功删除图书"));

		cell = cellOf("海边的信");
		grid.getOnItemLongClickListener().onItemLongClick(grid, null, cell, cell);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((CheckBox) dialog.findViewById(R.id.localbookcheck)).setChecked(true);
		confirm(true);
		assertEquals(1, grid.getAdapter().getCount());
		assertFalse(new File(removed.localBookfile).exists());
		assertNull(LeReaderData.getInstance().shelfData.getBookById(1003));

		// One audio book has played when another is deleted: the exit item and its audio screen go on.
		LeBook audio = shelve(1002, "晨读音频", "chendu.mp3", true);
		LeBook other = new LeBook();
		other.setBookId(1004);
		other.setName("晚读音频");
		other.setPath(server.root() + "files/wandu.mp3");
		// Both books share one local file; the second is deleted, keeping the file, after the
		// first has played.
		other.setLocalBookfile(audio.localBookfile);
		LeReaderData.getInstance().shelfData.addBook(other);
		click(openAudio(audio), R.id.music_play);
		backToShelf();
		cell = cellOf("晚读音频");
		grid.getOnItemLongClickListener().onItemLongClick(grid, null, cell, cell);
		confirm(true);
		// Menu item 0 is the exit item; the audio screen must still open and show the duration
		// afterwards.
		main.onOptionsItemSelected(new RoboMenuItem(0));
		assertEquals("00:03", ((TextView) openAudio(audio).findViewById(R.id.duration)).getText().toString());
	}

	@Test
	public void syncsTheShelfWithItsButtonOrAsksForANetwork() throws Exception {
		register(server, "reader1", "secret1", "13800000001");
		login(server, "reader1", "secret1");
		String sid = LeReaderData.getInstance().RSID;
		// Another device of the same user put the audio book on the shelf.
		api(server, "sync_book_shelf", new JSONObject().put("anchor", "").put("client_books", new JSONArray()
				.put(new JSONObject().put("bookid", 1002).put("status", 1).put("lastReadTime", "20261218120000"))), sid);
		shelve(1001, "山间小记", "shanjian.txt", false);
		backToShelf();

		click(main, R.id.btn_shelf);
		// The server's book is merged under its server name with status -1, and the local book is
		// marked -1 and sent to the server.
		waitFor(() -> ShadowToast.showedToast("更新成功"));
		LeBook merged = LeReaderData.getInstance().shelfData.getBookById(1002);
		assertEquals("晨读音频", merged.getName());
		assertEquals(-1, merged.getStatus());
		assertEquals(-1, LeReaderData.getInstance().shelfData.getBookById(1001).getStatus());
		assertNotNull(serverBook(sid, 1001));
		assertEquals(3, grid.getAdapter().getCount());
		// A long press on the last cell, the slot, must not throw.
		grid.getOnItemLongClickListener().onItemLongClick(grid, null, 2, 2);

		ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the button refuses at once with a toast.
		shadowOf(cm).setActiveNetworkInfo(null);
		click(main, R.id.btn_shelf);
		assertTrue(ShadowToast.showedToast("请检查您的网络连接"));
	}

	@Test
	public void theRecentBookButtonOpensTheLastBookOrTheAudioScreen() throws Exception {
		click(main, R.id.lastbook);
		assertTrue(ShadowToast.showedToast("您当前没有正在阅读的书籍哦,快来选书阅读吧！"));

		LeBook text = shelve(1001, "山间小记", "shanjian.txt", true);
		LeBook audio = shelve(1002, "晨读音频", "chendu.mp3", true);
		LeReaderData.getInstance().shelfData.setLastBook(text.localBookfile);
		click(main, R.id.lastbook);
		Intent open = nextScreen();
		assertEquals(FBReader.class.getName(), open.getComponent().getClassName());
		assertEquals(text.localBookfile, open.getStringExtra("le_book_file"));

		LeReaderData.getInstance().shelfData.setLastBook(audio.localBookfile);
		click(main, R.id.lastbook);
		open = nextScreen();
		assertEquals(LeFrameFgActivity.class.getName(), open.getComponent().getClassName());
		// An audio last book opens the frame with flg 11 and the book serialized in the bundle
		// under book.
		assertEquals(11, open.getIntExtra("flg", 0));
		assertEquals(1002, ((LeBook) open.getBundleExtra("bundle").getSerializable("book")).getBookId());
	}

	/** Opens the audio screen for a downloaded audio book of 3 s, as the shelf does. */
	private LeFrameFgActivity openAudio(LeBook audio) {
		// The player shadow is told the file lasts 3000 ms, which the screen shows as 00:03.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio.localBookfile), new ShadowMediaPlayer.MediaInfo(3000, 0));
		Bundle bundle = new Bundle();
		bundle.putSerializable("book", audio);
		Intent intent = new Intent(main, LeFrameFgActivity.class).putExtra("flg", 11).putExtra("bundle", bundle);
		return Robolectric.buildActivity(LeFrameFgActivity.class, intent).setup().get();
	}

	private static int shownIcon(View button) {
		// The resource the background was made from, telling the play and pause icons apart.
		return shadowOf(button.getBackground()).getCreatedFromResId();
	}

	@Test
	public void playsAnAudioBookAndTheShelfShowsItsProgress() throws Exception {
		LeBook audio = shelve(1002, "晨读音频", "chendu.mp3", true);
		LeFrameFgActivity frame = openAudio(audio);
		Player player = LeReaderData.getPlayerInstance(audio);
		assertEquals("00:03", ((TextView) frame.findViewById(R.id.duration)).getText().toString());
		assertFalse(player.isplaying()); // it waits for the play button

		click(frame, R.id.music_play);
		assertTrue(player.isplaying());
		assertEquals(R.drawable.player_pause, shownIcon(frame.findViewById(R.id.music_play)));
		// Half of the 3000 ms, so the shelf cell shows 50%.
		ShadowSystemClock.advanceBy(Duration.ofMillis(1500));
		waitFor(() -> ((TextView) grid.getAdapter().getView(cellOf("晨读音频"), null, grid)
				.findViewById(R.id.book_progress)).getText().toString().equals("50%"));

		click(frame, R.id.music_play);
		assertFalse(player.isplaying());
		assertEquals(R.drawable.player_play, shownIcon(frame.findViewById(R.id.music_play)));

		SeekBar seekBar = (SeekBar) frame.findViewById(R.id.music_progress);
		seekBar.setProgress(20);
		shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
		shadowOf(Looper.getMainLooper()).idle();
		// Progress 20 seeks to 600 ms, 20% of 3000, as on a bar running to 100.
		assertEquals(600, player.mediaPlayer.getCurrentPosition());

		MediaFragment.saveProgress(true);
		assertEquals(600, LeReaderData.getInstance().shelfData.getBookById(1002).getMediaProgress());

		click(frame, R.id.music_stop);
		// Stop rewinds to 0.
		assertEquals(0, player.mediaPlayer.getCurrentPosition());
	}

	@Test
	public void theExitItemSavesTheAudioProgressAndClosesTheScreens() throws Exception {
		LeBook audio = shelve(1002, "晨读音频", "chendu.mp3", true);
		LeFrameFgActivity frame = openAudio(audio);
		click(frame, R.id.music_play);
		ShadowSystemClock.advanceBy(Duration.ofMillis(1200));

		// The exit item finishes this screen and the shelf and saves the 1200 ms played.
		frame.onOptionsItemSelected(new RoboMenuItem(0));
		assertTrue(frame.isFinishing());
		assertTrue(main.isFinishing());
		assertEquals(1200, LeReaderData.getInstance().shelfData.getBookById(1002).getMediaProgress());

		// Started again, the app reads its shelf as before.
		LeMainFgActivity again = AppTestSupport.startMain();
		// The restarted app shows the one book plus the slot.
		assertEquals(2, ((GridView) again.findViewById(R.id.fg_bookShelf)).getAdapter().getCount());
	}

	@Test
	public void importsLocalBooksThroughTheMenuOnceEach() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File books = new File(Environment.getExternalStorageDirectory(), "books");
		new File(books, "more").mkdirs();
		for (String name : new String[] { "a.txt", "b.epub", "c.pdf", "more/d.txt" }) {
			Files.write(new File(books, name).toPath(), "text".getBytes("UTF-8"));
		}
		RoboMenu menu = new RoboMenu(main);
		main.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findMenuItem("添加本地书籍"));
		Intent open = nextScreen();
		assertEquals(FileManager.class.getName(), open.getComponent().getClassName());
		final FileManager manager = Robolectric.buildActivity(FileManager.class, open).setup().get();
		final FileBrowser browser = (FileBrowser) manager.findViewById(R.id.filebrowser);

		// Rows go by position: row 0 leads up, so row 1 is books; inside, rows 0 and 1 are .. and
		// more, so a.txt is row 2.
		browser.performItemClick(null, 1, 1); // the folder "books", after the row that leads up
		browser.performItemClick(null, 2, 2); // a.txt, after the rows ".." and "more"
		assertEquals("导入书架(1)", ((Button) manager.findViewById(R.id.native_add)).getText().toString());
		click(manager, R.id.native_add);
		assertTrue(ShadowToast.showedToast("已添加到书架"));
		assertNotNull(LeReaderData.getInstance().shelfData.getBookByFile(new File(books, "a.txt").getPath()));

		// Scanning twice must not grow the list: each scan finds 3 entries.
		for (int scan = 0; scan < 2; scan++) {
			click(manager, R.id.native_search);
			waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
			assertEquals(3, browser.inf_getSize());
		}
		click(manager, R.id.native_choose);
		assertEquals("导入书架(3)", ((Button) manager.findViewById(R.id.native_add)).getText().toString());
		click(manager, R.id.native_add);
		click(manager, R.id.native_add);
		// getBookCount includes the slot, so 4 means three books: adding twice and a.txt chosen
		// again added no duplicates.
		LeReaderData.getInstance().shelfData.loadData();
		assertEquals(4, LeReaderData.getInstance().shelfData.getBookCount());
		assertNotNull(LeReaderData.getInstance().shelfData.getBookByFile(new File(books, "more/d.txt").getPath()));
		// Imported local books get negative ids.
		assertTrue(LeReaderData.getInstance().shelfData.getBookByFile(new File(books, "a.txt").getPath()).getBookId() < 0);
	}
}
