/*
 * Base screen for the reader. It sets the shared header layout and registers each instance with
 * Stepoff. Its options menu has an exit item that saves media progress and then asks Stepoff to
 * exit. Subclasses call initHead to bind the header views.
 */
package com.dormezo.reader;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.TextView;

import com.dormezo.media.MediaFragment;
import com.dormezo.util.Stepoff;

import java.util.ArrayList;

public class LeBaseActivity extends FragmentActivity {

	public static ArrayList<Activity> list = new ArrayList<Activity>();

	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.le_head);
		Stepoff.getInstance().addActivity(this);
	}

	public Button btn_back, btn_search;
	public TextView btn_leftTop, tv_head;

	/**
	 * Works only after a layout containing these ids has been set, as onCreate does; otherwise
	 * each lookup returns null.
	 */
	public void initHead() {
		btn_leftTop = (TextView) findViewById(R.id.btn_leftTop);
		btn_search = (Button) findViewById(R.id.btn_search);
		tv_head = (TextView) findViewById(R.id.tv_head);
		btn_back = (Button) findViewById(R.id.back);
	}

	@Override
	protected void onResume() {
		super.onResume();
		IntentFilter filter = new IntentFilter();
		filter.addAction("ExitApp");
	}


	/**
	 * Broadcasts the ExitApp action first, then finishes only this activity.
	 */
	public void close() {
		Intent intent = new Intent();
		intent.setAction("ExitApp");
		this.sendBroadcast(intent);
		finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, 0, 0, "退出");
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Item 0 is the only item added in onCreateOptionsMenu; media progress is saved before
		// Stepoff's exit runs.
		switch (item.getItemId()) {
		case 0:
			MediaFragment.saveProgress(true);
			Stepoff.getInstance().exit();
			break;

		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}
}
