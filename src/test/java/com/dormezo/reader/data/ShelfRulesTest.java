/*
 * Checks the shelf's storage rules against a started app and test server: how a sync reply posted
 * to the shelf handler changes stored books, which books the shelf lists and in what order, the
 * single-row settings in ConfigDao, the countdown of local book ids, and how FileDecoder reads
 * book files. Each test installs its own LeShelfData in the LeReaderData singleton, so the handler
 * and the lookups all act on it.
 */
package com.dormezo.reader.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dormezo.AppTestSupport;
import com.dormezo.reader.db.ConfigDao;
import com.dormezo.tools.FileDecoder;

import java.io.File;
import java.nio.file.Files;
import java.util.Scanner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.LeReaderServer;

@RunWith(RobolectricTestRunner.class)
public class ShelfRulesTest {
	private LeReaderServer server;
	private LeShelfData shelf;

	@Before
	public void setUp() throws Exception {
		server = AppTestSupport.startServerAndApp();
		shelf = new LeShelfData();
		LeReaderData.getInstance().shelfData = shelf;
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Status and recent time are set after addBook, so updateBook writes them back before the book
	 * is returned.
	 */
	private LeBook book(int id, long recentTime, int status) {
		LeBook book = new LeBook();
		book.setBookId(id);
		book.setName("b" + id);
		book.setPath("p" + id);
		shelf.addBook(book);
		book.setStatus(status);
		book.setRecentTime(recentTime);
		shelf.shelfDao.updateBook(book);
		return book;
	}

	@Test
	public void aSyncReplyMarksTheTakenBooksAndAddsTheServersBooks() throws Exception {
		// Only a logged-in user's sync reply is applied; the next test sends one while logged out
		// and nothing changes.
		LeReaderData.getInstance().user.setLoginStatus(1);
		book(1001, 0, 1);
		book(1003, 0, 2);
		shelf.configDao.getanchor(); // the request sent the anchor it had
		String reply = "{pret:1, presp:{perrcode:0, pdata:{anchor:'20261218123000123', userid:1,"
				+ " results:[{bookid:1001, result:1}],"
				+ " booklist:[{bookId:1002, name:'audio', bookPath:'p1002', lastReadTime:'20261218123000', curPageIndex:4},"
				+ " {bookId:1001, name:'renamed', bookPath:'p1001', lastReadTime:'20261218123000'}]}}}";
		// What 110 is the sync reply for the shelf handler; idling the main looper delivers it
		// before the checks.
		shelf.mHandler.obtainMessage(110, reply).sendToTarget();
		shadowOf(Looper.getMainLooper()).idle();

		// Result 1 for 1001 sets status -1 but keeps the local name, not the server's; 1003,
		// absent from results, keeps status 2; 1002, new from the server, is added with status -1
		// and its page index.
		assertEquals(-1, shelf.getBookById(1001).getStatus());
		assertEquals("b1001", shelf.getBookById(1001).getName());
		assertEquals(2, shelf.getBookById(1003).getStatus());
		LeBook merged = shelf.getBookById(1002);
		assertEquals(-1, merged.getStatus());
		assertEquals(4, merged.curPageIndex);
		assertEquals("20261218123000123", shelf.configDao.getanchor());
	}

	@Test
	public void aSyncReplyAfterLogoutChangesNothing() {
		book(1001, 0, 1);
		shelf.mHandler.obtainMessage(110, "{pret:1, presp:{perrcode:0, pdata:{anchor:'1', results:[{bookid:1001, result:1}],"
				+ " booklist:[{bookId:1002, name:'audio'}]}}}").sendToTarget();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, shelf.getBookById(1001).getStatus());
		assertNull(shelf.getBookById(1002));
	}

	@Test
	public void theShelfListsTheLastReadFirstAndEndsWithTheAddBookSlot() {
		// Listed newest first: 2 (now), 3 (now-1000), 1 (now-2000); book 4 with status 0 is left
		// out despite the latest time, and the count of 4 includes the trailing slot with id -100.
		long now = 1766061000000L;
		book(1, now - 2000, 1);
		book(2, now, 2);
		book(3, now - 1000, -1);
		book(4, now + 5000, 0);
		shelf.loadData();
		assertEquals(4, shelf.getBookCount());
		assertEquals(2, shelf.getBook(0).getBookId());
		assertEquals(3, shelf.getBook(1).getBookId());
		assertEquals(1, shelf.getBook(2).getBookId());
		assertEquals(-100, shelf.getBook(3).getBookId());
	}

	@Test
	public void aBookIsFoundByItsRowIndex() {
		book(1001, 0, 1);
		book(1002, 0, 1);
		// The second book added is found at index 2, so these indices start at 1.
		assertEquals(1002, shelf.shelfDao.getBookByIndex(2).getBookId());
	}

	@Test
	public void configKeepsOneRowEachForAnchorUrlAndLastBook() {
		ConfigDao config = shelf.configDao;
		// Each value is a single row that a setter replaces: the anchor, the server URL that
		// starts as the server root and goes back to AppRootUrl on clearShelf, and the last book
		// that starts null and keeps only its latest value.
		assertEquals("20010101020305", config.getanchor());
		config.updateanchor("20261218000000000");
		assertEquals("20261218000000000", config.getanchor());

		assertEquals(server.root(), config.getsettingdata());
		config.updatesettingdata("http://127.0.0.1:1/");
		assertEquals("http://127.0.0.1:1/", config.getsettingdata());
		shelf.clearShelf();
		assertEquals(LeReaderData.getInstance().AppRootUrl, config.getsettingdata());

		assertNull(config.getlastbook());
		config.setlastbook("/a.txt");
		config.setlastbook("/b.txt");
		assertEquals("/b.txt", config.getlastbook());
	}

	@Test
	public void localBookIdsCountDownFromMinus1000AndSurviveARestart() {
		// getNBId loads the saved counter and each counter call hands out the next id below it;
		// after saveNBId, clearing nativeID and loading again resumes at -1003 instead of
		// repeating an id.
		ConfigDao.getNBId(RuntimeEnvironment.getApplication());
		assertEquals(-1001, ConfigDao.counter(null));
		assertEquals(-1002, ConfigDao.counter(null));
		ConfigDao.saveNBId(RuntimeEnvironment.getApplication());
		ConfigDao.nativeID = 0;
		ConfigDao.getNBId(RuntimeEnvironment.getApplication());
		assertEquals(-1003, ConfigDao.counter(null));
	}

	private static String read(File file) {
		// The \A delimiter makes next() return the whole stream as one token.
		return new Scanner(new FileDecoder().getInputStream(file), "UTF-8").useDelimiter("\\A").next();
	}

	@Test
	public void theDecoderReadsPlainFilesWholeAndSkipsAHeader() throws Exception {
		File plain = File.createTempFile("plain", ".txt");
		Files.write(plain.toPath(), "第一章 清晨".getBytes("UTF-8"));
		assertEquals("第一章 清晨", read(plain));

		File headed = File.createTempFile("headed", ".txt");
		// A header of a number, ##, ENCRYPT_NONE and ## is stripped and only the text is read; a
		// missing file yields a null stream.
		Files.write(headed.toPath(), ("5##" + FileDecoder.ENCRYPT_NONE + "##第一章 清晨").getBytes("UTF-8"));
		assertEquals("第一章 清晨", read(headed));

		assertNull(new FileDecoder().getInputStream(new File(headed.getPath() + ".missing")));
	}
}
