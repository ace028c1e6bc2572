/*
 * Stand-in for the reader engine's activity (not the real renderer). It shows the book's text,
 * read through FileDecoder, in pages of a fixed number of characters, starting at the page that
 * ReadBookPlugin hands it; a tap turns to the next page. Back finishes it, and when it finishes it
 * hands the position reached to the shelf, which LeBookShelfFragment.onResume stores and syncs.
 */
package org.geometerplus.android.fbreader;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dormezo.reader.data.LeReadProgress;
import com.dormezo.reader.data.LeReaderData;
import com.dormezo.tools.FileDecoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;

public class FBReader extends Activity {
	public static final int PAGE_CHARS = 600;

	private String bookFile;
	private String text = "";
	private int page;
	private int pageCount;
	private TextView pageView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		bookFile = getIntent().getStringExtra("le_book_file");
		text = readText(bookFile);
		pageCount = Math.max(1, (text.length() + PAGE_CHARS - 1) / PAGE_CHARS);
		page = Math.min(getIntent().getIntExtra("curPageIndex", 0), pageCount - 1);

		pageView = new TextView(this);
		pageView.setPadding(24, 24, 24, 24);
		pageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (page < pageCount - 1) {
					page++;
					showPage();
				}
			}
		});
		setContentView(pageView);
		showPage();
	}

	private static String readText(String file) {
		InputStream in = file == null ? null : new FileDecoder().getInputStream(file);
		if (in == null) {
			return "";
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			in.close();
			return out.toString("UTF-8");
		} catch (IOException e) {
			return "";
		}
	}

	private void showPage() {
		int start = page * PAGE_CHARS;
		pageView.setText(text.substring(start, Math.min(text.length(), start + PAGE_CHARS)));
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	public void finish() {
		LeReadProgress progress = new LeReadProgress();
		progress.bookFilename = bookFile;
		progress.curPageIndex = page;
		progress.totalPageCount = pageCount;
		progress.curProgress = new DecimalFormat("0.00%").format((double) page / pageCount);
		LeReaderData.getInstance().shelfData.updateProgress(progress);
		super.finish();
	}
}
