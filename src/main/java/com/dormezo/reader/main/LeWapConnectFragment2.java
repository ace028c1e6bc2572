/*
 * Hosts a web view that loads the app's book index page, shows load progress in a
 * ColorProgressView, and wires page JavaScript to native actions. Page calls reach
 * JavaScriptHandler under the name LeHandler, which posts messages to mHandler. mHandler then adds
 * books to the shelf, starts offline reading, or opens the login screen. A login started from the
 * page sets bJsJump, and onResume then calls the page's commitComment() once the user is logged
 * in. A background HEAD request checks the index URL and swaps in a bundled 404 page when the
 * server answers 404.
 */
package com.dormezo.reader.main;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dormezo.reader.LeBaseActivity;
import com.dormezo.reader.LeMessageHandler;
import com.dormezo.reader.R;
import com.dormezo.reader.data.LeBook;
import com.dormezo.reader.data.LeReaderData;
import com.dormezo.reader.fragment.FragmentId;
import com.dormezo.reader.webview.JavaScriptHandler;
import com.dormezo.rt.ColorProgressView;
import com.dormezo.util.Helper;
import com.dormezo.view.PullToRefreshWebView;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.impl.client.DefaultHttpClient;

public class LeWapConnectFragment2 extends Fragment
{

	public WebView mWebView;
	public ColorProgressView loadingView;
	private View view;
	/**
	 * Time of the last key press that showed the exit toast. It starts at 0, so the first press
	 * always shows the toast.
	 */
	private long exitTime = 0;
	PullToRefreshWebView mPullRefreshWebView;
	public LeMessageHandler messageHandler = null;
	/**
	 * Index page requested with maxResult=6. The same string is loaded in the web view and checked
	 * by the HEAD request.
	 */
	String url = LeReaderData.getInstance().AppRootUrl+"m/index?model=mfront_book&action=indexData&maxResult=6";

	/**
	 * Set by message 1001 before the login screen starts, so that onResume on return knows a page
	 * action is waiting on login.
	 */
	boolean bJsJump = false;
	@SuppressLint("NewApi")
	@Override
	public void onResume()
	{
		super.onResume();

		// The flag is cleared before the call so the page action runs once. If the user came back
		// without logging in, the flag stays set and is checked again on the next resume.
		if (bJsJump && LeReaderData.getInstance().user.isLogin())
		{
			bJsJump = false;
			mWebView.evaluateJavascript("commitComment()", null);
		}

	}

	@Override
	@SuppressLint("SetJavaScriptEnabled")
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		view = inflater.inflate(R.layout.le_fragment_wap, container, false);

		loadingView = (ColorProgressView) view.findViewById(R.id.fg_WebLoadProgress01);
		mPullRefreshWebView = (PullToRefreshWebView) view.findViewById(R.id.fg_connect);
		mWebView = mPullRefreshWebView.getRefreshableView();
		
		
		mWebView.getSettings().setAllowFileAccess(true);
		mWebView.getSettings().setDefaultTextEncodingName("utf-8");
		mWebView.getSettings().setJavaScriptEnabled(true);

		mWebView.getSettings().setDatabaseEnabled(true);
		mWebView.getSettings().setDomStorageEnabled(true);
		// Registered before the first loadUrl so the page's script can reach LeHandler as soon as
		// it runs. mHandler is a field initialised at construction, so it already exists here.
		mWebView.addJavascriptInterface(new JavaScriptHandler(mHandler), "LeHandler");

		if (mWebView != null)
		{
			mWebView.setWebViewClient(new WebViewClient()
			{
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// Returning true stops the web view from loading a link outside AppRootUrl,
					// which openOutside hands to another app instead.
					return JavaScriptHandler.openOutside(getActivity(), url);
				}
				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon)
				{
					if (loadingView != null)
					{
						loadingView.setVisibility(View.VISIBLE);
						// The range 0..100 matches the progress values that onProgressChanged
						// reports.
						loadingView.setRange(0, 100);
						loadingView.setLoadProgress(1);
					}
					super.onPageStarted(view, url, favicon);
				}

				@Override
				public void onPageFinished(WebView view, String url)
				{
					if (loadingView != null)
					{
						loadingView.setVisibility(View.GONE);
					}
					// Releases the pull-to-refresh spinner once a load ends, so a refresh gesture
					// started on the page completes.
					mPullRefreshWebView.onRefreshComplete();
				}

				@Override
				public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
				{
					super.onReceivedError(view, errorCode, description, failingUrl);
					if (loadingView != null)
					{
						loadingView.setVisibility(View.GONE);
					}
					// Any load error replaces the page with the bundled 404 asset.
					view.loadUrl("file:///android_asset/404.html");
				}

			});
			/** WebChromeClient */
			mWebView.setWebChromeClient(new WebChromeClient()
			{
				@Override
				public void onProgressChanged(WebView view, int progress)
				{
					if (loadingView != null)
					{
						loadingView.setLoadProgress(progress);
					}
				}
				
				@Override
				public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
					// Returning true tells the web view the app shows the alert itself. The page's
					// script waits until confirm() is called, which is why the dialog cannot be
					// dismissed without pressing OK.
					new AlertDialog.Builder(getActivity())
					.setMessage(message)
					.setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dialog, int which) {
							result.confirm();
						}
					}).setCancelable(false).create().show();
				return true;
				}
				
				@Override
				public boolean onJsConfirm(WebView view, String url, String message,final  JsResult result) {
					// The buttons are labelled in Chinese as confirm and cancel. Each way out,
					// including dismissing with back through the cancel listener, resolves the
					// JsResult so the page's confirm() returns.
					new AlertDialog.Builder(getActivity()).setMessage(message).
					setPositiveButton("确认", new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface arg0, int arg1)
						{
							result.confirm();
						}
					})
					.setNegativeButton("取消", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface arg0, int arg1) 
						{
							result.cancel();
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface arg0)
						{
							result.cancel();
						}
					})
					.create().show();
				return true;			
				}

			});

			loadUrl();

			// The HEAD request runs off the UI thread because network calls on the main thread are
			// not allowed. Posting to mHandler moves the result back to the handler's thread,
			// where the web view may be touched.
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					Message msg = new Message();

					int respStatus = getRespStatus(url);

					// For any other status, including -1 when the request fails, what keeps
					// Message's default of 0 and the message is still sent.
					if (respStatus == HttpURLConnection.HTTP_NOT_FOUND)

					{
						msg.what = HttpURLConnection.HTTP_NOT_FOUND;
					}
					mHandler.sendMessage(msg);
				}
			}).start();

		}

		return view;
	}

	/**
	 * Receives messages from the HEAD-check thread, from JavaScriptHandler and from
	 * LeMessageHandler. It acts on them on its own thread, where views and activities can be used.
	 */
	@SuppressLint("HandlerLeak")
	public Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case HttpURLConnection.HTTP_NOT_FOUND:

				mWebView.loadUrl("file:///android_asset/404.html");
				break;

			case LeMessageHandler.SENDGETRECOMMEND:

				LeBook.lstrecommendBook = getMessageHandler().parseRecommendBook(msg);

				// At most 9 names are kept, in list order. With 12 recommended books strbook gets
				// 9 entries; with 4 books it gets 4.
				LeReaderData.getInstance().strbook = new String[Math.min(9, LeBook.lstrecommendBook.size())];
				for (int i = 0; i < LeReaderData.getInstance().strbook.length; i++)
				{
					LeReaderData.getInstance().strbook[i] = LeBook.lstrecommendBook.get(i).getName();
				}

				break;

			case 201 :
				{
					// Messages 201 and 202 come from JavaScriptHandler, with a LeBook built from
					// the page's JSON in msg.obj.
					LeBook book = (LeBook) msg.obj;
					LeReaderData.getInstance().shelfData.addBookToShelfFrom(getActivity(), book);
					break;
				}
			case 202 :
				{
					LeBook offlinebook = (LeBook) msg.obj;
					LeReaderData.getInstance().shelfData.offLineReadBook(getActivity(), offlinebook);
					break;
				}
			case 1001:
			{
				// Set before startActivity so it is already true when onResume runs after the
				// login screen closes. msg.obj holds a LeUser that is not read here.
				bJsJump = true;
				Intent intent = new Intent(getActivity(), LeFrameFgActivity.class);
				intent.putExtra("flg", FragmentId.LOGIN);
				startActivity(intent);
				break;
			}
			}
			super.handleMessage(msg);
		}
	};

	public void loadUrl()
	{
		if (mWebView != null)
		{
			mWebView.loadUrl(url);
		}
	}

	/**
	 * This is not a Fragment callback, so the host activity must forward key events here. Back
	 * with web history steps back and consumes the key. Otherwise any key-down, back or not, goes
	 * to the exit check: the first press shows a toast, and a second press within 2000 ms closes
	 * the activity. Example: presses at 10000 and 11500 ms close it, while presses at 10000 and
	 * 12500 ms each show the toast. Returns false unless it went back.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (event.getAction() == KeyEvent.ACTION_DOWN)
		{
			if (keyCode == KeyEvent.KEYCODE_BACK)
			{
				if (mWebView.canGoBack())
				{

					mWebView.goBack();
					return true;
				}
			}
			if ((System.currentTimeMillis() - exitTime) > 2000)
			{
				Helper.toast(getActivity(), "再按一次退出乐阅读"); 
				exitTime = System.currentTimeMillis();

			}
			else
			{
				((LeBaseActivity)getActivity()).close();
			}

		}
		return false;
	}

	// 获取网页返回的HTTP状态码，失败时为-1
	private int getRespStatus(String url)
	{

		// The value stays -1 when execute throws, so the caller sees no 404 and the bundled page
		// is not shown.
		int status = -1;

		try
		{
			HttpHead head = new HttpHead(url);
			HttpClient client = new DefaultHttpClient();
			HttpResponse resp;

			resp = client.execute(head);
			status = resp.getStatusLine().getStatusCode();
			// Each call builds its own client, so its connection manager is shut down after the
			// status is read.
			client.getConnectionManager().shutdown();
		}
		catch (IOException e)
		{
		}

		return status;

	}

	/**
	 * Created on first use and reused after that, constructed with mHandler.
	 */
	LeMessageHandler getMessageHandler()
	{
		if (messageHandler == null)
		{
			messageHandler = new LeMessageHandler(mHandler);
		}
		return messageHandler;
	}
}
