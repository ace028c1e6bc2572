/*
 * Robolectric test that boots the main activity against a local LeReaderServer, which is started
 * before the test and stopped after it. It checks that the app's root URL points at that server
 * and that an empty shelf shows only its add cell. It then checks that the bookstore and
 * user-center buttons change which panel is shown.
 */
package com.dormezo.reader.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;

import com.dormezo.AppTestSupport;
import com.dormezo.reader.R;
import com.dormezo.reader.data.LeReaderData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.LeReaderServer;

@RunWith(RobolectricTestRunner.class)
public class LeMainFgActivityTest {

	private LeReaderServer server;

	@Before
	public void setUp() throws Exception {
		// AppTestSupport starts the server and the app together; the returned server is kept so
		// tearDown can stop it, giving each test a fresh server.
		server = AppTestSupport.startServerAndApp();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void startsOnTheShelfWithItsAddCellAndSwitchesTabs() {
		LeMainFgActivity main = Robolectric.buildActivity(LeMainFgActivity.class).setup().get();
		assertEquals(server.root(), LeReaderData.getInstance().AppRootUrl);

		GridView shelf = (GridView) main.findViewById(R.id.fg_bookShelf);
		// With no books shelved the adapter still holds one cell, the add-book cell, whose image
		// must be created from R.drawable.addbook.
		assertEquals(1, shelf.getAdapter().getCount());
		View cell = shelf.getAdapter().getView(0, null, shelf);
		assertEquals(R.drawable.addbook,
				shadowOf(((ImageView) cell.findViewById(R.id.book_iv)).getDrawable()).getCreatedFromResId());

		main.findViewById(R.id.bookstore).performClick();
		// The tab switch is posted to the main looper, so the looper is idled before visibility is
		// checked; without it the old panel would still show.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.findViewById(R.id.fg_connect).isShown());
		assertTrue(!shelf.isShown());

		main.findViewById(R.id.usercenter).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.findViewById(R.id.fg_account).isShown());
		// The account panel's button carries the login caption while no user is logged in.
		assertEquals("登    录", ((Button) main.findViewById(R.id.fg_account)).getText().toString());
		assertTrue(!main.findViewById(R.id.fg_connect).isShown());
	}
}
