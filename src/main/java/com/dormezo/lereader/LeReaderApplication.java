/*
 * The app's process start: it hands the reader data its application context and registers the
 * plugin that opens books in the reader.
 */
package com.dormezo.lereader;

import android.app.Application;

import com.dormezo.reader.data.LeReaderData;

public class LeReaderApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		LeReaderData.getInstance().context = this;
		LeReaderData.getInstance().readBookPlugin = new ReadBookPlugin();
	}
}
