/*
 * Walks a password reset through three screens in one activity: phone number, SMS code, then new
 * password. Each step inflates a fresh layout with setContentView, rebinds the header with
 * initHead and points back to the previous step. The fields mobile and checkcode and the user
 * object carry data forward between steps. Server replies arrive in mHandler: code 106 answers the
 * code request and moves on to the code screen on success. Code 111 answers the reset and opens
 * LeFrameFgActivity with flg 1 on success.
 */
package com.dormezo.reader.login;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dormezo.reader.LeBaseActivity;
import com.dormezo.reader.LeMessageHandler;
import com.dormezo.reader.R;
import com.dormezo.reader.data.LeUser;
import com.dormezo.reader.fragment.FragmentId;
import com.dormezo.reader.main.LeFrameFgActivity;
import com.dormezo.util.Helper;
import com.dormezo.util.Stepoff;

import org.json.JSONException;

public class LeFindPwdActivity extends LeBaseActivity {

	private View view;
	private LayoutInflater lInflater;
	private CountDownTimer cdt;
	/**
	 * Collects the mobile in step one, then the password and account in step three, for the final
	 * sendFindPwdMsg call.
	 */
	private LeUser user = new LeUser();
	public LeMessageHandler messageHandler = null;
	private String checkcode;
	private String mobile;
	private String password;
	private String conf_password;

	@SuppressLint("HandlerLeak")
	public Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Reply to sendGetCheckCodeMsg: perrcode 0 means sent, 1 failed, 2 no such user, 3
			// already sent and still waiting, 1000 session timeout. Any other code shows nothing.
			case LeMessageHandler.GETCHECKCODE:
				LeMessageHandler.LoginResp checkmsg = getMessageHandler()
						.parseCheckcodeResp(msg);
				if (checkmsg.perrcode == 0) {
					Helper.toast(LeFindPwdActivity.this, "验证码发送成功!");
					// Only success moves on. A resend from the code screen keeps that screen, with
					// its input and countdown.
					if (findViewById(R.id.fpwd_code) == null)
						input_code();
				} else if (checkmsg.perrcode == 1) {
					Helper.toast(LeFindPwdActivity.this, "验证码发送失败!");
				} else if (checkmsg.perrcode == 2) {
					Helper.toast(LeFindPwdActivity.this, "用户不存在!");
				} else if (checkmsg.perrcode == 3) {
					Helper.toast(LeFindPwdActivity.this, "已经发送，请超时后再试!");
				}else if (checkmsg.perrcode == 1000) {
					Helper.toast(LeFindPwdActivity.this, "会话超时，请重新登录!");
				}
				break;
			// Reply to sendFindPwdMsg: codes 0 to 2 toast the server's perrmsg, and only 0 leaves
			// for LeFrameFgActivity.
			case LeMessageHandler.FINDPWD:
				LeMessageHandler.LoginResp resp = messageHandler
						.parseResetResp(msg);
				if (resp.perrcode == 0) {
					Helper.toast(LeFindPwdActivity.this, resp.perrmsg);
					Intent intent = new Intent(LeFindPwdActivity.this,
							LeFrameFgActivity.class);
					intent.putExtra("flg", FragmentId.LOGIN);
					startActivity(intent);
				} else if (resp.perrcode == 1) {
					Helper.toast(LeFindPwdActivity.this, resp.perrmsg);
				} else if (resp.perrcode == 2) {
					Helper.toast(LeFindPwdActivity.this, resp.perrmsg);
				}
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		lInflater = LayoutInflater.from(this);
		input_mobile();
		Stepoff.getInstance().addActivity(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (cdt != null) cdt.cancel();
	}

	/**
	 * Step one: back leaves for LeFrameFgActivity with flg 1. Next checks the number with
	 * Helper.validMobile before requesting a code of type 2.
	 */
	private void input_mobile() {
		view = lInflater.inflate(R.layout.le_activity_register_mobile, null);
		setContentView(view);
		initHead();
		btn_search.setVisibility(View.INVISIBLE);
		final EditText mobileEt = (EditText) findViewById(R.id.reg_mobile);
		btn_back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(LeFindPwdActivity.this,
						LeFrameFgActivity.class);
				intent.putExtra("flg", FragmentId.LOGIN);
				startActivity(intent);
			}
		});
		tv_head.setText("输入电话号码");
		final Button next = (Button) findViewById(R.id.reg_mobile_next);
		next.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				mobile = mobileEt.getText().toString();
				if (Helper.validMobile(mobile)) {
					try {
						user.setMobile(mobile);
						// The screen does not change here; the next step waits for the 106 reply
						// in mHandler.
						getMessageHandler().sendGetCheckCodeMsg(mobile, 2);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					Helper.toast(LeFindPwdActivity.this, "请正确填写号码!");
				}
			}
		});
		// Next stays disabled until an edit leaves 11 characters in the field, wherever the
		// cursor is.
		next.setEnabled(false);
		mobileEt.addTextChangedListener(new TextWatcher() {
			int location = 0;

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				location = mobileEt.getSelectionStart();
				if (location == 0) {
					next.setEnabled(false);
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
				location = mobileEt.length();
				if (location == 11) {
					next.setEnabled(true);
				} else {
					next.setEnabled(false);
				}
			}
		});

	}

	/**
	 * Step two: back returns to the phone step. Next is enabled only when an edit leaves six
	 * characters, and it still refuses an empty code.
	 */
	private void input_code() {
		view = lInflater.inflate(R.layout.le_activity_findpwd_code, null);
		setContentView(view);
		initHead();
		btn_search.setVisibility(View.INVISIBLE);
		tv_head.setText("输入验证码");
		btn_back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				input_mobile();
			}
		});
		final EditText codeEt = (EditText) view.findViewById(R.id.fpwd_code);
		final Button next = (Button) view.findViewById(R.id.fpwd_code_next);
		next.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				checkcode = codeEt.getText().toString();
				if (checkcode.length() == 0) {
					Helper.toast(LeFindPwdActivity.this, "请输入验证码！");
				} else {
					// The code is only stored here; it is sent later, together with the new
					// password, in sendFindPwdMsg.
					input_psw();
				}
			}
		});
		next.setEnabled(false);
		codeEt.addTextChangedListener(new TextWatcher() {
			int location = 0;

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				location = codeEt.getSelectionStart();
				if (location == 0) {
					next.setEnabled(false);
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
				location = codeEt.length();
				if (location == 6) {
					next.setEnabled(true);
				} else {
					next.setEnabled(false);
				}
			}
		});
		final TextView t_view1 = (TextView) view.findViewById(R.id.fpwd_count1);
		final TextView t_view2 = (TextView) view.findViewById(R.id.fpwd_count2);

		// Both resend labels request a new code for the stored mobile and restart the countdown,
		// which keeps them unclickable while it runs.
		t_view1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					getMessageHandler().sendGetCheckCodeMsg(mobile, 2);
					timer(60000, t_view1,t_view2);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		t_view2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					getMessageHandler().sendGetCheckCodeMsg(mobile, 2);
					timer(60000, t_view1,t_view2);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});

		// Resending is blocked from the moment the screen opens, because a code was just
		// requested.
		t_view1.setClickable(false);
		t_view2.setClickable(false);
		timer(60000, t_view1,t_view2);
	}

	/**
	 * Counts down num milliseconds in 1000 ms ticks. With num 60000, view1 shows seconds starting
	 * near 60; at the end it reads 点击 and both labels become clickable again.
	 */
	private void timer(int num, final TextView view1,final TextView view2) {
		if (cdt != null) cdt.cancel();
		cdt = new CountDownTimer(num, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
				view1.setClickable(false);
				view2.setClickable(false);
				view1.setText(millisUntilFinished / 1000 + "秒后可");
			}

			@Override
			public void onFinish() {
				view1.setText("点击");
				view1.setClickable(true);
				view2.setClickable(true);
			}
		};
		// A countdown still running was cancelled above, so only this one sets the labels.
		cdt.start();
	}

	/**
	 * Step three: back returns to the code screen. Commit needs a password of at least 6
	 * characters that matches the confirmation before calling sendFindPwdMsg with the stored
	 * checkcode.
	 */
	private void input_psw() {
		view = lInflater.inflate(R.layout.le_activity_findpwd_pwd, null);
		setContentView(view);
		initHead();
		btn_search.setVisibility(View.INVISIBLE);
		tv_head.setText("输入密码");
		btn_back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				input_code();
			}
		});
		final EditText pswEt = (EditText) view.findViewById(R.id.fpwd_psw);
		final EditText cpwdEt = (EditText) view.findViewById(R.id.fpwd_cpwd);
		final Button commit = (Button) view.findViewById(R.id.fpwd_commit);
		commit.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				password = pswEt.getText().toString();
				conf_password = cpwdEt.getText().toString();
				if (password.length() >= 6) {
					if (password.equals(conf_password)) {
						user.setNickname(conf_password);
						user.setPassword(password);
						// The account is the mobile saved in step one.
						user.setAccount(user.getMobile());
						try {
							getMessageHandler().sendFindPwdMsg(user, checkcode);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					} else {
						Helper.toast(LeFindPwdActivity.this, "两次密码不一致！");
					}
				} else {
					Helper.toast(LeFindPwdActivity.this, "新密码不能小于6位！");
				}
			}
		});
		// The watcher sits on the confirmation field but reads the password field's length. After
		// an edit, commit is enabled once that is 6 or more.
		commit.setEnabled(false);
		cpwdEt.addTextChangedListener(new TextWatcher() {
			int location = 0;

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				location = pswEt.getSelectionStart();
				if (location == 0) {
					commit.setEnabled(false);
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
				location = pswEt.length();
				if (location >= 6) {
					commit.setEnabled(true);
				} else {
					commit.setEnabled(false);
				}
			}
		});
	}

	/**
	 * Created once, on first use, around mHandler; later calls return the same instance.
	 */
	LeMessageHandler getMessageHandler() {
		if (messageHandler == null) {
			messageHandler = new LeMessageHandler(mHandler);
		}
		return messageHandler;
	}
}
