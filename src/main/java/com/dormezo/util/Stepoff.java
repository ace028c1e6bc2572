/*
 * The process-wide list of open screens, so that the exit menu item can close them all.
 */
package com.dormezo.util;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class Stepoff {
	private static Stepoff instance;
	private List<Activity> activities = new ArrayList<Activity>();

	public static Stepoff getInstance() {
		if (instance == null) {
			instance = new Stepoff();
		}
		return instance;
	}

	public void addActivity(Activity activity) {
		activities.add(activity);
	}

	public void exit() {
		for (Activity activity : activities) {
			activity.finish();
		}
		activities.clear();
	}
}
