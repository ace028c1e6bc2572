/*
 * Main tabbed screen of the reader. onCreate first sets the storage paths and loads user, shelf
 * and settings data into the shared LeReaderData instance. It then builds three tab fragments that
 * FragmentTabAdapter swaps inside R.id.content, driven by the radio group. The back key first
 * steps back in the web view, and otherwise needs two presses within two seconds to exit. The
 * "last book" button reopens the most recent book, and onResume applies any tab switch stored in
 * LeReaderData.BackMainTabIndex.
 */
package com.dormezo.reader.main;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RadioGroup;

import com.dormezo.media.MediaFragment;
import com.dormezo.reader.LeBaseActivity;
import com.dormezo.reader.R;
import com.dormezo.reader.data.LeBook;
import com.dormezo.reader.data.LeReaderData;
import com.dormezo.reader.data.LeShelfData;
import com.dormezo.reader.db.DBHelper;
import com.dormezo.reader.fragment.FragmentId;
import com.dormezo.reader.fragment.FragmentTabAdapter;
import com.dormezo.util.Helper;
import com.dormezo.view.PullToRefreshWebView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("SdCardPath")
public class LeMainFgActivity extends LeBaseActivity {

	private RadioGroup rdg;
	/**
	 * Assigned in initView, so it refers to the most recently created instance.
	 */
	public static LeMainFgActivity self;

	private Button recentread;
	/**
	 * List order is shelf, web store, then user center; FragmentTabAdapter receives the fragments
	 * in this order.
	 */
	public List<Fragment> fragments = new ArrayList<Fragment>();
	FragmentTabAdapter tabAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.le_fragment_main);
		initHead();
		// 进程初始化
		String strPackageName = this.getPackageName();
		// ConfigPath and DataPath both end in this folder.
		String appDir = "/lereader/";
		File sdcardDir = Environment.getExternalStorageDirectory();

		LeReaderData.getInstance().ConfigPath = "/data/data/"
				+ strPackageName + appDir;
		LeReaderData.getInstance().DataPath = sdcardDir.getPath() + appDir;
		// Existence is checked instead of the mkdirs result, because mkdirs also returns false
		// when the folder already exists.
		new File(LeReaderData.getInstance().DataPath).mkdirs();
		if (!new File(LeReaderData.getInstance().DataPath).exists()) {
			// Falls back to the internal app folder, the same path as ConfigPath; if even that
			// cannot be made, the process ends with status -1.
			LeReaderData.getInstance().DataPath = "/data/data/"
					+ strPackageName + appDir;
			new File(LeReaderData.getInstance().DataPath).mkdirs();
			if (!new File(LeReaderData.getInstance().DataPath).exists()) {
				System.out.println("创建临时目录失败");
				System.exit(-1);
			}
		}
		new File(LeReaderData.getInstance().ConfigPath).mkdirs();

		DBHelper.setContext(getApplicationContext());

		LeReaderData.getInstance().user.load(this);
		LeReaderData.getInstance().RSID = LeReaderData.getInstance().user.getSid();
		// shelfData has to be created and loaded before AppRootUrl can be read through its
		// configDao.
		LeReaderData.getInstance().shelfData = new LeShelfData();
		LeReaderData.getInstance().shelfData.loadData();
		LeReaderData.getInstance().AppRootUrl = LeReaderData.getInstance().shelfData.configDao
				.getsettingdata();

		fragments.add(new LeBookShelfFragment());
		fragments.add(new LeWapConnectFragment());

		fragments.add(new LeUserCenterFragment());

		rdg = (RadioGroup) this.findViewById(R.id.radiogroup);
		tabAdapter = new FragmentTabAdapter(LeMainFgActivity.this, fragments,
				R.id.content, rdg); // 表示在R.id.content内容区切换Fragment


		tabAdapter
				.setOnRgsExtraCheckedChangedListener(new FragmentTabAdapter.OnRgsExtraCheckedChangedListener() {
					@Override
					public void OnRgsExtraCheckedChanged(RadioGroup radioGroup,
														 int checkedId, int index) 
													 {
					}
				});
		// initView looks up the radio group again and publishes this instance through self.
		initView();
	}

	private long exitTime = 0;
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// true means the key event is consumed.
		boolean ret = true;
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& (event.getAction() == KeyEvent.ACTION_DOWN)) {
			// Gets null when the web store view is not in the layout, and then the back key goes
			// straight to the exit check.
			PullToRefreshWebView mPullRefreshWebView = (PullToRefreshWebView) findViewById(R.id.fg_connect);

			if (mPullRefreshWebView != null) {
				WebView mWebView = mPullRefreshWebView.getRefreshableView();

				if (mWebView != null && mWebView.canGoBack()) {
					mWebView.goBack();
					return ret;
				}
			}

			// exitTime starts at 0, so the first press always shows the toast; for example, a
			// press at time t followed by one at t+1500 ms exits, while one at t+2500 ms only
			// shows the toast again and starts a new window.
			if ((System.currentTimeMillis() - exitTime) > 2000) {
				Helper.toast(this,"再按一次退出乐阅读");
				exitTime = System.currentTimeMillis();
			} else {
				// Media progress is saved before the activity finishes and the process exits.
				MediaFragment.saveProgress(true);						
				finish();
				System.exit(0);
			}
		} else {
			ret = super.onKeyDown(keyCode, event);
		}

		return ret;
	}

	String mReadingBookUrl = null;
	boolean bFirst = false;

	public void setReadingBookUrl(String path) {
		mReadingBookUrl = path;
	}
	public String getReadingBookUrl(){
		return mReadingBookUrl;
	}
	/**
	 * Updates the adapter directly and also checks the matching radio button; any tabid other than
	 * 0 or 1 is ignored.
	 */
	public void SwitchTabFrom(int tabid) {
		switch (tabid) {
		case 0: // Bookshelf
			tabAdapter.onCheckedChanged(rdg, R.id.bookshelf);
			rdg.check(R.id.bookshelf);
			break;
		case 1: // Wap
			tabAdapter.onCheckedChanged(rdg, R.id.bookstore);
			rdg.check(R.id.bookstore);
			break;
		}
	}

	private void initView() {
		this.rdg = (RadioGroup) this.findViewById(R.id.radiogroup);

		self = this;
		recentread = (Button) this.findViewById(R.id.lastbook);
		recentread.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// A null or empty last-book path, or one with no shelf entry, leads to the same
				// "no book" toast.
				if (LeReaderData.getInstance().shelfData.getLastBook() != null
						&& LeReaderData.getInstance().shelfData.getLastBook()
								.length() > 0) {
					String strLastBook = LeReaderData.getInstance().shelfData
							.getLastBook();
					LeBook lastBook = LeReaderData.getInstance().shelfData.getBookByFile(strLastBook);
					if (lastBook != null) {
						// Any path containing ".mp3" opens in LeFrameFgActivity with the MEDIA id
						// and the bundle layout that its MEDIA case reads.
						if (lastBook.getLocalBookfile().contains(".mp3")) {
								Intent intent = new Intent();
								Bundle bundle = new Bundle();
								bundle.putSerializable("book",lastBook);
								intent.putExtra("flg", FragmentId.MEDIA);
								intent.putExtra("bundle", bundle);
								intent.setClass(LeMainFgActivity.this,
										LeFrameFgActivity.class);
								startActivity(intent);
						}else{
							// Other books open through the reader plugin at their stored progress.
							LeReaderData.getInstance().readBookPlugin.openBook(LeMainFgActivity.this,
									strLastBook, lastBook.getProgress());
						}
					} else {
						Helper.toast(LeMainFgActivity.this,"您当前没有正在阅读的书籍哦,快来选书阅读吧！");
					}

				} else
					Helper.toast(LeMainFgActivity.this,"您当前没有正在阅读的书籍哦,快来选书阅读吧！");
			}
		});

	}

	@Override
	public void onResume() {
		super.onResume();
	
		// Read on every resume, including the one right after onCreate.
		int tabid = LeReaderData.getInstance().BackMainTabIndex;
		// A value of -1 means no tab change was requested; 0 and 1 switch tabs, any other value
		// does nothing, and a request is cleared once it has been seen.
		if(tabid != -1){
			SwitchTabFrom(tabid);
			LeReaderData.getInstance().BackMainTabIndex = -1;
		}
	}
}
