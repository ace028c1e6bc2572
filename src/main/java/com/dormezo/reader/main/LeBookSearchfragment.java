/*
 * Searches the store by keyword: the typed text, or one of the recommended names that the store's
 * recommend reply left in LeReaderData.strbook. The results are listed by name, and a tap on one
 * opens its detail page.
 */
package com.dormezo.reader.main;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dormezo.reader.LeBaseActivity;
import com.dormezo.reader.LeMessageHandler;
import com.dormezo.reader.R;
import com.dormezo.reader.data.LeBook;
import com.dormezo.reader.data.LeReaderData;
import com.dormezo.reader.fragment.FragmentId;
import com.dormezo.reader.fragment.LeFragmenInterface;
import com.dormezo.util.Helper;

import java.util.ArrayList;
import java.util.List;

/**
 * A button or a keyword tap calls search, which has the LeMessageHandler send the request. The
 * reply comes back as a Message to mHandler, which replaces books and the list rows. Rows and
 * books share indexes, so a tap at position n picks books.get(n).
 */
public class LeBookSearchfragment extends Fragment {
	private EditText etSearch;
	private ListView listView;
	private TextView tvAllnum;
	/**
	 * Replaced whole by each reply; it is empty until the first reply arrives.
	 */
	private List<LeBook> books = new ArrayList<LeBook>();
	/**
	 * Built on first use by getMessageHandler and bound to mHandler.
	 */
	public LeMessageHandler messageHandler = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.le_fragment_search, container, false);
		LeBaseActivity host = (LeBaseActivity) getActivity();
		// The host's shared header is set up for this page. Its search button is made INVISIBLE,
		// so it is hidden but keeps its space.
		host.initHead();
		host.btn_search.setVisibility(View.INVISIBLE);
		host.tv_head.setText("图书搜索");
		host.btn_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Back starts the main screen as a new activity instead of switching fragments.
				startActivity(new Intent(getActivity(), LeMainFgActivity.class));
			}
		});

		etSearch = (EditText) view.findViewById(R.id.fg_etSearch);
		view.findViewById(R.id.fg_btnSearch).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				search(etSearch.getText().toString());
			}
		});
		view.findViewById(R.id.fg_ivDeleteText).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				etSearch.setText("");
			}
		});

		LinearLayout keywords = (LinearLayout) view.findViewById(R.id.fg_keywordsflow);
		// strbook is null until a recommend reply has arrived, and then no keyword is shown.
		if (LeReaderData.getInstance().strbook != null) {
			// name is final so that each listener keeps its own keyword.
			for (final String name : LeReaderData.getInstance().strbook) {
				TextView keyword = new TextView(getActivity());
				keyword.setText(name);
				keyword.setPadding(16, 12, 16, 12);
				keyword.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// The field is filled so that it shows the text that was searched.
						etSearch.setText(name);
						search(name);
					}
				});
				keywords.addView(keyword);
			}
		}

		tvAllnum = (TextView) view.findViewById(R.id.fg_tv_allnum);
		listView = (ListView) view.findViewById(R.id.fg_myexam_listview);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// The id is passed through LeReaderData, where the detail page reads it to build
				// its url.
				LeReaderData.getInstance().searchbookid = books.get(position).bookId;
				((LeFragmenInterface) getActivity()).changeFragment(FragmentId.SEARCHDETAIL);
			}
		});
		return view;
	}

	private void search(String keywords) {
		// An empty query only shows a toast and sends nothing. Text is not trimmed, so a single
		// space is still sent.
		if (keywords.length() == 0) {
			Helper.toast(getActivity(), "请输入搜索关键字");
			return;
		}
		// A failure to send is printed and dropped, and the list keeps its last results.
		try {
			getMessageHandler().sendGetBookSearchListMsg(keywords);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@SuppressLint("HandlerLeak")
	public Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Messages with other codes go to the base Handler unchanged.
			if (msg.what == LeMessageHandler.BookSearchList) {
				// parseGetBookList builds the books from the reply, and names is filled in the
				// same order, so positions match.
				books = getMessageHandler().parseGetBookList(msg);
				List<String> names = new ArrayList<String>();
				for (LeBook book : books) {
					names.add(book.getName());
				}
				listView.setAdapter(new ArrayAdapter<String>(getActivity(),
						android.R.layout.simple_list_item_1, names));
				// The count of results, e.g. 3 books shows 共3本.
				tvAllnum.setText("共" + books.size() + "本");
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * mHandler is a field initialiser, so it already exists when this first builds the
	 * LeMessageHandler.
	 */
	LeMessageHandler getMessageHandler() {
		if (messageHandler == null) {
			messageHandler = new LeMessageHandler(mHandler);
		}
		return messageHandler;
	}
}
