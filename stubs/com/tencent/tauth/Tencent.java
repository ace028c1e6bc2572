/*
 * Stand-in for the QQ sign-in SDK (not the real SDK): it authorizes on the device itself, with no
 * QQ app or server. The device keeps one QQ user (its openid); each login gives a new token.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.tencent.connect.auth.QQToken;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {
	private QQToken token;

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent();
	}

	public void login(Activity activity, String scope, IUiListener listener) {
		SharedPreferences sp = activity.getSharedPreferences("qq_stand_in", 0);
		String openId = sp.getString("openid", null);
		if (openId == null) {
			openId = UUID.randomUUID().toString().replace("-", "").toUpperCase();
			sp.edit().putString("openid", openId).commit();
		}
		token = new QQToken(UUID.randomUUID().toString(), openId);
		try {
			listener.onComplete(new JSONObject().put("access_token", token.accessToken)
					.put("openid", openId));
		} catch (JSONException e) {
			listener.onError(new UiError(e.getMessage()));
		}
	}

	public QQToken getQQToken() {
		return token;
	}

	public void logout(Context context) {
		token = null;
	}

	public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
		listener.onComplete(new JSONObject());
	}

	public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
		listener.onComplete(new JSONObject());
	}
}
