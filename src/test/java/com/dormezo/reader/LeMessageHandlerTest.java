/*
 * Feeds LeMessageHandler's parse methods replies wrapped in a Message whose obj is the reply text,
 * and checks what each parsed response exposes. A login reply also stores the session id in the
 * LeReaderData singleton, failure codes come back through perrcode, and sync replies become LeBook
 * lists.
 */
package com.dormezo.reader;

import static org.junit.Assert.assertEquals;

import android.os.Message;

import com.dormezo.reader.data.LeBook;
import com.dormezo.reader.data.LeReaderData;

import java.text.SimpleDateFormat;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LeMessageHandlerTest {
	private final LeMessageHandler handler = new LeMessageHandler(null);

	/**
	 * Wraps reply text the way the parse methods receive it, as the Message's obj.
	 */
	private static Message reply(String json) {
		Message msg = Message.obtain();
		msg.obj = json;
		return msg;
	}

	@Test
	public void aLoginReplyFillsTheAccountAndTheSession() {
		LeMessageHandler.LoginResp resp = handler.parseLoginResp(reply("{pret:1, presp:{perrcode:0, perrmsg:'',"
				+ " pdata:{sid:'s1', sid_expire:7200, userid:7, gender:2, name:'N', nickname:'nick',"
				+ " email:'e@x.cn', mobile:'13800000000', account:'acc'}}}"));
		assertEquals(0, resp.perrcode);
		// The session id goes to the singleton's RSID rather than onto the response; the other
		// tests send that RSID back to the server as the session.
		assertEquals("s1", LeReaderData.getInstance().RSID);
		assertEquals(7, resp.account.getUserid());
		assertEquals(2, resp.account.getGender());
		assertEquals("acc", resp.account.getAccount());
		assertEquals("13800000000", resp.account.getMobile());
	}

	@Test
	public void anEndedSessionIsASystemErrorWithCode1000() {
		LeMessageHandler.LoginResp resp = handler.parseLoginResp(
				reply("{pret:0, perror:{perrcode:1000, perrmsg:'expired'}}"));
		assertEquals(0, resp.pret);
		assertEquals(1000, resp.perrcode);
		assertEquals("expired", resp.perrmsg);
	}

	@Test
	public void aFailedRequestLeavesTheReplyCodeUnset() {
		// Text that is no reply leaves perrcode at -1, while a server error keeps its own code,
		// here 2.
		assertEquals(-1, handler.parseLoginResp(reply("exception")).perrcode);
		assertEquals(2, handler.parseResetResp(reply("{pret:1, presp:{perrcode:2, perrmsg:'wrong'}}")).perrcode);
	}

	@Test
	public void aSyncReplyKeepsEachBooksImagesAndItsOwnReadTime() throws Exception {
		List<LeBook> books = handler.parseSyncBookShelfMsg(reply("{pret:1, presp:{perrcode:0, pdata:{booklist:["
				+ "{bookId:1, thumbnail:'t1', imagePath:'i1', lastReadTime:'20261218123000'},"
				+ " {bookId:2, thumbnail:'t2'}]}}}")).booklist;
		assertEquals("t1", books.get(0).thumbnail);
		assertEquals("i1", books.get(0).imagePath);
		assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2026-12-18 12:30:00").getTime(),
				books.get(0).getRecentTime());
		// A book without lastReadTime gets recent time 0, while the first book's 14-digit value is
		// read as local time to the second.
		assertEquals(0, books.get(1).getRecentTime());
	}
}
