/*
 * Bridges page JavaScript in a web view to the app. A page can ask who is logged in and whether a
 * book is on the shelf or downloaded, and it can send JSON commands. sendMessage reads the cmd
 * field, builds a LeBook or LeUser from the other fields, and posts it to the Handler given at
 * construction with what set to 201, 202 or 1001. Bridge methods run on a web view thread, so any
 * UI work is left to whoever handles those messages.
 */
package com.dormezo.reader.webview;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.webkit.JavascriptInterface;

import com.dormezo.reader.data.LeBook;
import com.dormezo.reader.data.LeReaderData;
import com.dormezo.reader.data.LeUser;

import org.json.JSONException;
import org.json.JSONObject;

public class JavaScriptHandler {
	Handler mHandler = null;
	
	public JavaScriptHandler(Handler handler)
	{
		mHandler = handler;
	}

	/**
	 * Only the app's own pages load in a web view beside this bridge: a link to another site
	 * opens in the browser, and true tells the web view not to load it.
	 */
	public static boolean openOutside(Context context, String url)
	{
		if (url.startsWith(LeReaderData.getInstance().AppRootUrl))
			return false;
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		return true;
	}
	@JavascriptInterface
	public String getLoginAccount()
	{
		// Returns an empty string, not null, to tell the page that no one is logged in.
		if (LeReaderData.getInstance().user.isLogin())
			return LeReaderData.getInstance().user.getAccount();
		return "";
	}
	
	/**
	 * Command 1 posts 201, command 2 posts 202 and command 100 posts 1001. A missing or unknown
	 * cmd does nothing, and text that is not JSON is only logged. Example: {"cmd":2,"bookid":7}
	 * posts 202 with a LeBook whose id is 7.
	 */
	@JavascriptInterface
	public void sendMessage(String msg)
	{
		try {
			JSONObject joResp= new JSONObject(msg);
			if (joResp != null)
			{
				if (joResp.has("cmd"))
				{
					int cmd = joResp.getInt("cmd");
					switch (cmd)
					{
						case 1: HandleReadBookEvt(joResp); break;
						case 2: HandleQuicklyReadBookEvt(joResp); break;
						case 100: handleUserLogin(joResp); break;
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		
	}
	
	private void HandleReadBookEvt(JSONObject joResp)
	{
		LeBook book = new LeBook();
		// Each key is optional, and a missing key leaves the LeBook default. A value of the wrong
		// type stops reading at that key, yet the book is still posted with the fields read so
		// far.
		try
		{
			if (joResp.has("bookid"))
				book.setBookId(joResp.getInt("bookid"));
			if (joResp.has("bookname"))
				book.setName(joResp.getString("bookname"));
			if (joResp.has("img"))
				book.setThumbnail(joResp.getString("img"));
			if (joResp.has("bookurl"))
				book.setPath(joResp.getString("bookurl"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		mHandler.obtainMessage(201, book).sendToTarget();
	}
	/**
	 * Reads the same fields as HandleReadBookEvt but posts 202 instead of 201.
	 */
	private void HandleQuicklyReadBookEvt(JSONObject joResp)
	{
		LeBook book = new LeBook();
		try
		{
			if (joResp.has("bookid"))
				book.setBookId(joResp.getInt("bookid"));
			if (joResp.has("bookname"))
				book.setName(joResp.getString("bookname"));
			if (joResp.has("img"))
				book.setThumbnail(joResp.getString("img"));
			if (joResp.has("bookurl"))
				book.setPath(joResp.getString("bookurl"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		mHandler.obtainMessage(202, book).sendToTarget();
	}
	
	/**
	 * The login status comes from the page's status field. The receiver gets the LeUser as
	 * msg.obj.
	 */
	private void handleUserLogin(JSONObject joResp)
	{
		LeUser user = new LeUser();
		try
		{
			if (joResp.has("userid"))
				user.setUserid(joResp.getInt("userid"));
			if (joResp.has("account"))
				user.setAccount(joResp.getString("account"));
			if (joResp.has("status"))
				user.setLoginStatus(joResp.getInt("status"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		mHandler.obtainMessage(1001, user).sendToTarget();
	}
	
	@JavascriptInterface
	public boolean isAddToShelf(int bookId)
	{
		return (LeReaderData.getInstance().shelfData.getBookById(bookId) != null) ? true : false;
		 
	}

	@JavascriptInterface
	public boolean isDownloaded(int bookId)
	{
		LeBook book = LeReaderData.getInstance().shelfData.getBookById(bookId);
		// Returns false when the book is not on the shelf, so isDownloaded is only asked of a
		// shelf book.
		return book != null && book.isDownloaded();
	}
}
