/*
 * Signs in with the Tencent SDK and shares the content ShareTo stored to QQ or Qzone. QAuth must
 * run before either share method, since it creates the Tencent instance they call. That instance
 * is static, so it is shared by all instances and replaced by each QAuth call. Results come back
 * to a BaseUiListener.
 */
package com.dormezo.thirdsdk;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.tencent.connect.auth.QQAuth;
import com.tencent.connect.share.QzoneShare;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.dormezo.util.Util;

import java.util.ArrayList;

import org.json.JSONObject;

public class TencentShare {
	private Context context;
	private static QQAuth mQQAuth;
	private static Tencent mTencent;
	public static String mAppid;
	private static final String APP_ID = "YOUR_QQ_APP_ID";
	private Activity activity;

	private QzoneShare mQzoneShare;

	public TencentShare(Activity activity) {
		this.activity = activity;
	}


	public void QAuth() {
		mAppid = APP_ID;
		mQQAuth = QQAuth.createInstance(mAppid, activity);
		mTencent = Tencent.createInstance(APP_ID, activity);
	}
	
	public void shareToQQ() {
		Bundle params = new Bundle();
		params.putInt("req_type", 1);
		params.putString("title", ShareTo.mTitle);
		params.putString("summary", ShareTo.mMessage);
		params.putString("targetUrl", ShareTo.mTargetUrl);
		params.putString("imageUrl", ShareTo.mImageUrl); 
		params.putString("appName", ShareTo.mAppName);
		params.putString("cflag", "");

		mTencent.shareToQQ(activity, params, new BaseUiListener());
	}

	public void shareToQQzone() {
		Bundle params = new Bundle();
		params.putInt("req_type", 1);
		params.putString("title", ShareTo.mTitle);
		params.putString("summary", ShareTo.mMessage);
		params.putString("targetUrl", ShareTo.mTargetUrl);
		// Qzone takes the image as a list holding the single stored URL, and cflag as an int,
		// unlike the QQ request.
		ArrayList<String> imageUrls = new ArrayList<String>();
		imageUrls.add(ShareTo.mImageUrl);
		params.putStringArrayList("imageUrl", imageUrls);
		params.putInt("cflag", 1);

		mTencent.shareToQzone(activity, params, new BaseUiListener());
	}


	public class BaseUiListener implements IUiListener {

		/**
		 * The response is cast to JSONObject and handed to doComplete, whose body is empty, so
		 * only a subclass overriding it reacts to success.
		 */
		public void onComplete(Object response) {
			doComplete((JSONObject) response);
		}

		protected void doComplete(JSONObject values) {

		}

		public void onError(UiError e) {
			Util.toastMessage(activity, "onError: " + e.errorDetail);
			Util.dismissDialog();

		}

		public void onCancel() {
			Util.toastMessage(activity, "onCancel: ");
			Util.dismissDialog();

		}
	}

}
