/*
 * Opens a book in the FBReader activity. openBook copies the file path and each field of the saved
 * reading position into named Intent extras, then starts the activity from the given Activity.
 */
package com.dormezo.lereader;

import android.app.Activity;
import android.content.Intent;

import com.dormezo.reader.LePluginBase;
import com.dormezo.reader.data.LeReadProgress;

import org.geometerplus.android.fbreader.FBReader;

public class ReadBookPlugin implements LePluginBase {
	
	@Override
	public void openBook(Activity act, String fullname, LeReadProgress leProgress) {
		Intent intent = new Intent(act, FBReader.class);
		intent.putExtra("le_book_file", fullname);
		// leProgress must not be null, because each of its fields is read directly.
		intent.putExtra("paragraphIndex", leProgress.paragraphIndex);
		intent.putExtra("elementIndex", leProgress.elementIndex);
		intent.putExtra("charIndex", leProgress.charIndex);
		intent.putExtra("curPageIndex", leProgress.curPageIndex);
		intent.putExtra("totalPageCount", leProgress.totalPageCount);
		act.startActivity(intent);		
	}
}
