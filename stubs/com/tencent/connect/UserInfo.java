/*
 * Stand-in for the QQ sign-in SDK (not the real SDK): the profile of the authorized QQ user. The
 * stand-in knows no QQ profile, so the nickname it answers is empty.
 */
package com.tencent.connect;

import android.content.Context;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo {
	public UserInfo(Context context, QQToken token) {
	}

	public void getUserInfo(IUiListener listener) {
		try {
			listener.onComplete(new JSONObject().put("nickname", ""));
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
}
