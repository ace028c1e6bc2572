/*
 * Lets a reader plugin open a book file from a saved position.
 */
package com.dormezo.reader;

import android.app.Activity;

import com.dormezo.reader.data.LeReadProgress;

public interface LePluginBase {
	public void openBook(Activity aty, String bookFilename, LeReadProgress progress);
}
