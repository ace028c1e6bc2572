/*
 * Shows the store's detail page of the book picked in the search; its buttons add the book to the
 * shelf or read it, as the store page's do.
 */
package com.dormezo.reader.main;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dormezo.reader.LeBaseActivity;
import com.dormezo.reader.R;
import com.dormezo.reader.data.LeBook;
import com.dormezo.reader.data.LeReaderData;
import com.dormezo.reader.fragment.FragmentId;
import com.dormezo.reader.fragment.LeFragmenInterface;
import com.dormezo.reader.webview.JavaScriptHandler;
import com.dormezo.rt.ColorProgressView;

/**
 * The WebView loads the detail page for LeReaderData.searchbookid. JavaScriptHandler, exposed to
 * the page, is given mHandler, which acts on codes 201 and 202 with a LeBook in msg.obj.
 */
public class LeSearchDetailfragment extends Fragment {
	private ColorProgressView loadingView;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.le_fragment_detail, container, false);
		LeBaseActivity host = (LeBaseActivity) getActivity();
		host.initHead();
		host.btn_search.setVisibility(View.INVISIBLE);
		host.tv_head.setText("图书详情");
		// Back returns to the search page through the host's changeFragment, within the same
		// activity.
		host.btn_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				((LeFragmenInterface) getActivity()).changeFragment(FragmentId.SEARCH);
			}
		});

		loadingView = (ColorProgressView) view.findViewById(R.id.fg_WebLoadProgress_bookdetail);
		// The range 0 to 100 matches the progress values the WebChromeClient reports.
		loadingView.setRange(0, 100);
		WebView webView = (WebView) view.findViewById(R.id.fg_webview_bookdetail);
		// JavaScript is enabled so the page can run its script and call the LeHandler bridge.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDefaultTextEncodingName("utf-8");
		// The page's script reaches the JavaScriptHandler under the name LeHandler.
		webView.addJavascriptInterface(new JavaScriptHandler(mHandler), "LeHandler");
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				// The bar is hidden when a page finishes, and nothing here shows it again.
				loadingView.setVisibility(View.GONE);
			}
		});
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
				loadingView.setLoadProgress(progress);
			}
		});
		// The url is the server root plus the detail action and the id picked in the search, e.g.
		// ending in bookId=42.
		webView.loadUrl(LeReaderData.getInstance().AppRootUrl
				+ "m/index?model=mfront_book&action=detail&bookId="
				+ LeReaderData.getInstance().searchbookid);
		return view;
	}

	@SuppressLint("HandlerLeak")
	public Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Code 201 adds the book in msg.obj to the shelf.
			case 201:
				LeReaderData.getInstance().shelfData.addBookToShelfFrom(getActivity(), (LeBook) msg.obj);
				break;
			// Code 202 hands the book to shelfData.offLineReadfromsearchBook.
			case 202:
				LeReaderData.getInstance().shelfData.offLineReadfromsearchBook(getActivity(), (LeBook) msg.obj);
				break;
			// Any other code is ignored.
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};
}
