/*
 * A WebView that reloads its page when it is pulled down while showing the top of the page.
 */
package com.dormezo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.FrameLayout;

/**
 * Only watches touches and never intercepts them, so the WebView still scrolls as usual.
 */
public class PullToRefreshWebView extends FrameLayout {
	/**
	 * Pixels the finger must move down from where it first touched.
	 */
	private static final int PULL_DISTANCE = 120;

	private WebView webView;
	private boolean refreshing = false;
	private float downY;

	public PullToRefreshWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		webView = new WebView(context);
		addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public WebView getRefreshableView() {
		return webView;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downY = event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			if (!refreshing && webView.getScrollY() == 0
					&& event.getY() - downY > PULL_DISTANCE) {
				// Stays true until onRefreshComplete, so further pulls do not reload again.
				refreshing = true;
				webView.reload();
			}
			break;
		}
		// Returning false keeps every event going to the WebView.
		return false;
	}

	public void onRefreshComplete() {
		refreshing = false;
	}
}
