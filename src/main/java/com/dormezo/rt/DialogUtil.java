/*
 * Shows a short toast with the given text in the given context.
 */
package com.dormezo.rt;

import android.content.Context;
import android.widget.Toast;

public class DialogUtil {
	public static void showToast(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}
}
