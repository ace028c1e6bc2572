/*
 * Stand-in for the QQ sign-in SDK (not the real SDK): the app's registration with QQ.
 */
package com.tencent.connect.auth;

import android.content.Context;

public class QQAuth {
	public static QQAuth createInstance(String appId, Context context) {
		return new QQAuth();
	}
}
