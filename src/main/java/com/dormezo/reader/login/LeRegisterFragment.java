/*
 * Offers account-and-password registration that also takes a mobile number, validating the form
 * locally before sending a request through a lazily created LeMessageHandler. The server's reply
 * arrives in mHandler. On success it replaces and saves the shared user, clearing the bookshelf
 * first when a different account was stored, and then opens the main activity. A link on the form
 * starts the separate mobile-only registration activity.
 */
package com.dormezo.reader.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dormezo.reader.LeMessageHandler;
import com.dormezo.reader.R;
import com.dormezo.reader.data.LeReaderData;
import com.dormezo.reader.data.LeUser;
import com.dormezo.reader.fragment.LeFragmenInterface;
import com.dormezo.reader.main.LeMainFgActivity;
import com.dormezo.util.Helper;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;

public class LeRegisterFragment extends Fragment {
	private View v;
	
	/**
	 * Passed with 2 to Helper.Time_interval, which must return true before a request is sent.
	 */
	long lastClickTime = 0;
	
	private LeFragmenInterface fgInterface;
	private String regtype = "account";
	public LeMessageHandler messageHandler = null;
    private String account;
    private String password;
    private String mobile;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		v = inflater.inflate(R.layout.le_fragment_register, container, false);
		final EditText accountEt = (EditText) v.findViewById(R.id.fg_accountET);
		final EditText passwordEt = (EditText) v.findViewById(R.id.fg_passwordET);
		final EditText mobileEt = (EditText) v.findViewById(R.id.fg_mobileET);
		final Button commit = (Button) v.findViewById(R.id.fg_reg_commit);
		commit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				account = accountEt.getText().toString();
				password = passwordEt.getText().toString();
				mobile = mobileEt.getText().toString();
				// Checks run in order and stop at the first failure with a toast: empty account,
				// account rejected by StringFilter mode 1, password rejected by the same filter,
				// password shorter than 6, then mobile rejected by validMobile. A password of five
				// allowed characters, for example, stops at the length check.
				if(account.length() == 0 ){
					Helper.toast(getActivity(), "用户名不能为空!");
				} else {
					if (Helper.StringFilter(account,1)) {
						if (Helper.StringFilter(password,1)) {
							if (password.length() >= 6 ) {
								if (Helper.validMobile(mobile)) {
									LeUser user = new LeUser();
									user.setAccount(account);
									user.setPassword(password);
									user.setMobile(mobile);
									// Even a fully valid form is sent only when this gate returns
									// true; otherwise the click does nothing visible.
									if (Helper.Time_interval(lastClickTime,2)) {
										lastClickTime = System.currentTimeMillis();
										try {
											getMessageHandler().sendGetRegisterMsg_2(regtype,user);
										} catch (JSONException e) {
											e.printStackTrace();
										} catch (UnsupportedEncodingException e) {
											e.printStackTrace();
										}
									}
								} else {
									Helper.toast(getActivity(), "请输入正确的手机号码!");
								}
							}else {
								Helper.toast(getActivity(), "密码不能小于6位!");
							}
						} else {
							Helper.toast(getActivity(), "密码名只能由下划线，数字和字母组成");
						}
					} else {
						Helper.toast(getActivity(), "用户名只能由下划线，数字和字母组成");
					}
				}
			}
		});
		// Opens the mobile-only flow as its own activity rather than swapping this fragment.
		TextView regbymobile = (TextView) v.findViewById(R.id.fg_regbymobile);
		regbymobile.setClickable(true);
		regbymobile.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(),LeRegisterByMobileActivity.class);
				startActivity(intent);
			}
		});
		return v;
	}
	
	/**
	 * Handles only reply 115, parsed with parseLoginResp; every message still reaches the base
	 * handler afterwards.
	 */
	public Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case LeMessageHandler.REGISTER: {
					LeMessageHandler.LoginResp loginResp = getMessageHandler().parseLoginResp(msg);
					if (loginResp.perrcode == 0) {
						// Clear the shelf when a different account was stored before
						if (LeReaderData.getInstance().user.getAccount() != null 
								&&LeReaderData.getInstance().user.getAccount().length() > 0
								&& !LeReaderData.getInstance().user.getAccount().equalsIgnoreCase(loginResp.account.getAccount())) {
							LeReaderData.getInstance().shelfData.clearShelf();
						}
						// Saved even when the screen is gone; the main activity opens only from it.
						Helper.toast(LeReaderData.getInstance().context, "恭喜你！注册成功！");
						LeReaderData.getInstance().user = loginResp.account;
						LeReaderData.getInstance().user.setLoginStatus(1);
						LeReaderData.getInstance().user.save(LeReaderData.getInstance().context);
						if (getActivity() != null) {
							Intent intent = new Intent (getActivity(),LeMainFgActivity.class);
							startActivity(intent);
						}
					} else if(loginResp.perrcode == 1) {
						Helper.toast(LeReaderData.getInstance().context, "用户已存在");
					} else if(loginResp.perrcode == 2) {
						Helper.toast(LeReaderData.getInstance().context, "注册失败");
					} else if(loginResp.perrcode == 5) {
						Helper.toast(LeReaderData.getInstance().context, "该手机号码已经注册帐号");
					}
				} break;
			}
			super.handleMessage(msg);
		}
	};
	/**
	 * Created on first use so that all requests share one handler bound to mHandler.
	 */
	LeMessageHandler getMessageHandler() {
		if (messageHandler == null) {
			messageHandler = new LeMessageHandler(mHandler);
		}
		return messageHandler;
	}
	/**
	 * Attaching fails with a ClassCastException unless the host activity implements
	 * LeFragmenInterface.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			fgInterface = (LeFragmenInterface) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()+ " must implement OnHeadlineSelectedListener");
		}
	}
}
