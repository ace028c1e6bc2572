/*
 * Toasts and the dialog for the QQ sign-in and share callbacks.
 */
package com.dormezo.util;

import android.app.Activity;
import android.app.Dialog;
import android.widget.Toast;

public class Util {
	private static Dialog mDialog;

	// Callbacks may come from another thread, so the toast is shown on the UI thread.
	public static void toastMessage(final Activity activity, final String message) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
			}
		});
	}

	public static void dismissDialog() {
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
		}
		mDialog = null;
	}
}
