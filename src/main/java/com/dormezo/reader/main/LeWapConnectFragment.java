/*
 * Hosts the store page in a pull-to-refresh WebView that starts at a fixed URL built from
 * AppRootUrl. Page scripts reach the app through a JavaScriptHandler, bound as "LeHandler" and
 * given mHandler. mHandler's codes 201, 202 and 1001 add a book to the shelf, read one offline, or
 * open login and later resume the page's comment submit. A background HEAD request checks the
 * start URL, and on 404 mHandler swaps in a bundled error page. The search button asks the server
 * for recommended books; that reply also lands in mHandler, which opens the search screen and
 * stores up to nine titles.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.dormezo.reader.LeMessageHandler;
import com.dormezo.reader.R;
import com.dormezo.reader.data.LeBook;
import com.dormezo.reader.data.LeReaderData;
import com.dormezo.reader.fragment.FragmentId;
import com.dormezo.reader.webview.JavaScriptHandler;
import com.dormezo.rt.ColorProgressView;
import com.dormezo.view.PullToRefreshWebView;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;

public class LeWapConnectFragment extends Fragment {

	private WebView mWebView;
	private View view;
	private Button btn_back;
	public ColorProgressView loadingView;
	PullToRefreshWebView mPullRefreshWebView;
	public LeMessageHandler messageHandler = null;
	
	/**
	 * Built once when the fragment object is made, so a later change to AppRootUrl applies only to
	 * new instances.
	 */
	String url = LeReaderData.getInstance().AppRootUrl+"m/index?model=mfront_book&action=indexData&maxResult=6";
	
	/**
	 * Set when the page requests login (code 1001). onResume then runs the page's commitComment()
	 * once the user is logged in.
	 */
	boolean bJsJump = false;
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.le_fragment_wap, container,
				false);
		loadingView = (ColorProgressView)view.findViewById(R.id.fg_WebLoadProgress01);
		//获取推荐书籍
		Button btn_search = (Button)view.findViewById(R.id.btn_search);
		
		btn_search.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				try {
					getMessageHandler().sendGetRecommendBook();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
		});
		
		btn_back = (Button) view.findViewById(R.id.back);
		// Hidden until a page finishes with history to go back to.
		btn_back.setVisibility(View.INVISIBLE);
		TextView tv_head = (TextView)view.findViewById(R.id.tv_head_color);
		tv_head.setText("乐阅读书城");
		mPullRefreshWebView = (PullToRefreshWebView) view
				.findViewById(R.id.fg_connect);

		mWebView = mPullRefreshWebView.getRefreshableView();

		// JavaScript, DOM storage and the database are enabled for the page's scripts, and the
		// LeHandler object is exposed to them.
		mWebView.getSettings().setAllowFileAccess(true);
		mWebView.getSettings().setDefaultTextEncodingName("utf-8");
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setDatabaseEnabled(true);
		mWebView.getSettings().setDomStorageEnabled(true);
		mWebView.addJavascriptInterface(new JavaScriptHandler(mHandler),
				"LeHandler");


		if (mWebView != null) {

		    mWebView.setWebViewClient(new WebViewClient(){
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// Every link is handed to JavaScriptHandler.openOutside. A true return makes
					// the WebView skip the load, and false lets it load the link itself.
					return JavaScriptHandler.openOutside(getActivity(), url);
				}
				@Override
				public void onPageStarted(WebView view, String url,Bitmap favicon) {	
				    if (loadingView != null) {
				    	loadingView.setVisibility(View.VISIBLE);	
				    	// Progress runs 0 to 100 to match WebChromeClient values; starting at 1
				    	// shows the bar at once.
				    	loadingView.setRange(0, 100);
				    	loadingView.setLoadProgress(1);
				    }
				    
					super.onPageStarted(view, url,favicon);
				}

				@Override
				public void onPageFinished(WebView view, String url) {
					// The back button follows WebView history after each load.
					if (mWebView.canGoBack() == true) {
						btn_back.setVisibility(View.VISIBLE);
					}
                    else {
                    	btn_back.setVisibility(View.GONE);
                	}

					if (loadingView != null) {
						loadingView.setVisibility(View.GONE);
				    }
					
					// Ends the pull-to-refresh animation whether the load came from a pull or from
					// a direct loadUrl call.
					mPullRefreshWebView.onRefreshComplete();

				}

				@Override
				public void onReceivedError(WebView view, int errorCode,
						String description, String failingUrl) {

					super.onReceivedError(view, errorCode, description,
							failingUrl);
					
					if (loadingView != null) {
						loadingView.setVisibility(View.GONE);
				    }
					
					// Any load error replaces the page with the bundled 404.html asset.
					view.loadUrl("file:///android_asset/404.html");
				}

			});

			mWebView.setWebChromeClient(new WebChromeClient()
			{
				
				public void onProgressChanged(WebView view, int progress) 	
				{
					if (loadingView != null) {
						loadingView.setLoadProgress(progress);
				    }
				}
				
				@Override
				public boolean onJsAlert(WebView view, String url, String message,
						final JsResult result) {
					new AlertDialog.Builder(getActivity())
					.setMessage(message)
					.setPositiveButton(android.R.string.ok,
							new AlertDialog.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							result.confirm();
						}
					}).setCancelable(false).create().show();
					return true;
				}


				@Override
				public boolean onJsConfirm(WebView view, String url, String message,
						final JsResult result) {
						// The confirm button, the cancel button and back-dismiss each answer the
						// JsResult that the page waits on.
						new AlertDialog.Builder(getActivity())
						.setMessage(message)
						.setPositiveButton("确认", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface arg0, int arg1) {
								result.confirm();
							}
						})
						.setNegativeButton("取消",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface arg0, int arg1) {
										result.cancel();
									}
								})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface arg0) {
								result.cancel();
							}
						}).create().show();
					return true;
				}

			});

			loadUrl();
			
			//Test network
			new Thread(new Runnable() {
	
				// Runs off the main thread because the HEAD request blocks. Only a 404 is passed
				// on; any other result sends a message with what 0, which mHandler ignores.
				public void run() {
					Message msg = new Message();
					if (getRespStatus(url) == HttpURLConnection.HTTP_NOT_FOUND) {
						msg.what = HttpURLConnection.HTTP_NOT_FOUND;
					}
					mHandler.sendMessage(msg);
				}
			}).start();

		}
		btn_back.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View arg0) {
				mWebView.goBack();
			}
	        
		});
		
		tv_head.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View arg0) {
				loadUrl();
			}
			
		});

		return view;
	}

	@SuppressLint("NewApi")
	@Override
	public void onResume() {
		super.onResume();
		// commitComment() runs only after the user is logged in, and only once per login request
		// from the page.
		if (bJsJump && LeReaderData.getInstance().user.isLogin()){
			bJsJump = false;
			mWebView.evaluateJavascript("commitComment()", null);//js调用
		}
	}
	
	public void loadUrl()
	{
		if (mWebView != null) {
			mWebView.loadUrl(url);
		}
	}
	
	/**
	 * Issues a HEAD request and returns its status code, or -1 when the request throws
	 * IOException.
	 */
	private int getRespStatus(String url) {
		int status = -1;
		try {
			HttpHead head = new HttpHead(url);
			HttpClient client = new DefaultHttpClient();
			HttpResponse resp = client.execute(head);

			status = resp.getStatusLine().getStatusCode();
			client.getConnectionManager().shutdown();
		} catch (IOException e) {
		}

		return status;
	}
	
	@SuppressLint("HandlerLeak")
	public Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// 201 and 202 carry a LeBook in msg.obj: 201 adds it to the shelf, and 202 reads it
			// offline.
			case 201: {	
				LeBook book = (LeBook)msg.obj;
				LeReaderData.getInstance().shelfData.addBookToShelfFrom(getActivity(), book);
				break;
			}
			case 202: {			
				LeBook booknotdown = (LeBook) msg.obj;	
				LeReaderData.getInstance().shelfData.offLineReadBook(getActivity(), booknotdown);
				
				break;
			}
			case 1001: {	
				// Remembers the request so onResume can finish it after login.
				bJsJump = true;
				Intent intent = new Intent(getActivity(), LeFrameFgActivity.class);
				intent.putExtra("flg", FragmentId.LOGIN);
				startActivity(intent);
				break;
			}
				
			case HttpURLConnection.HTTP_NOT_FOUND:
				// Sent by the HEAD check thread when the start URL answers 404.
				mWebView.loadUrl("file:///android_asset/404.html");
				break;
			case LeMessageHandler.SENDGETRECOMMEND:
			{
				Intent intent = new Intent(getActivity(), LeFrameFgActivity.class);
				intent.putExtra("flg", FragmentId.SEARCH);
				startActivity(intent);
				
				// Keeps the whole parsed list in LeBook.lstrecommendBook but copies at most the
				// first nine names into strbook. For example, 12 results give 9 names and 5
				// results give 5.
				LeBook.lstrecommendBook =  getMessageHandler().parseRecommendBook(msg);

				int n = LeBook.lstrecommendBook.size();
				if(n < 9)
				{
					LeReaderData.getInstance().strbook = new String[n];
					for(int i = 0; i < n; i++)
					{
						LeReaderData.getInstance().strbook[i] = LeBook.lstrecommendBook.get(i).getName();
					}
				}
				else
				{
					LeReaderData.getInstance().strbook = new String[9];
					for(int i = 0; i < 9; i++)
					{
						LeReaderData.getInstance().strbook[i] = LeBook.lstrecommendBook.get(i).getName();
					}
				}
				break;
			}

			default: {
				break;
			}
			}

			super.handleMessage(msg);
		}
	};
	
	LeMessageHandler getMessageHandler() 
	{
		if (messageHandler == null) 
		{
			// Created on first use, so all server replies from this fragment reach mHandler.
			messageHandler = new LeMessageHandler(mHandler);
		}
		return messageHandler;
	}
	

}
