/*
 * Walks a user through phone-number sign-up as a chain of screens: enter the number, enter the
 * texted code, then set a password and nickname. The first screen is returned from onCreateView.
 * Later screens replace the host activity's content view directly and rebuild its header, and each
 * screen's back button redraws the previous one. Every server request goes through a lazily built
 * LeMessageHandler whose replies come back to mHandler. That handler moves to the code screen once
 * a code is sent, and stores the user and opens the main activity once registration succeeds. The
 * shared user object gathers the number, code, password and nickname across the screens.
 */
package com.dormezo.reader.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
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
import com.dormezo.reader.fragment.FragmentId;
import com.dormezo.reader.fragment.LeFragmenInterface;
import com.dormezo.reader.main.LeFrameFgActivity;
import com.dormezo.reader.main.LeMainFgActivity;
import com.dormezo.util.Helper;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;

public class LeRegisterByMobileFragment extends Fragment {
	ViewGroup container;
	LayoutInflater inflater;
	private View view;
	private LayoutInflater lInflater;
	private View v;
	private CountDownTimer cdt;
	
	private LeFragmenInterface fgInterface;
	private String regtype = "mobile";
	/**
	 * Filled in step by step as the screens advance and finally sent whole in the registration
	 * request.
	 */
	private LeUser user = new LeUser();
	private String nickname;
	private String password;
	/**
	 * Set when the first screen's next button is pressed; the resend clicks on the code screen
	 * reuse it.
	 */
	private String mobile;
	public LeMessageHandler messageHandler = null;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		lInflater = LayoutInflater.from(this.getActivity());
		// Only the first screen is built through the fragment's own view; the later steps swap the
		// activity's content view instead.
		return input_mobile(inflater,container,true);
	}
	
	/**
	 * With fromCreateView true it inflates into container and returns the view for onCreateView.
	 * With fromCreateView false it inflates an unattached view and installs it as the activity's
	 * whole content, which is how the code screen's back button returns here.
	 */
	private View input_mobile(LayoutInflater inflater, ViewGroup container, boolean fromCreateView){
		if (fromCreateView) {
			v = inflater.inflate(R.layout.le_activity_register_mobile, container,
					false);
		} else {
			v = lInflater.inflate(R.layout.le_activity_register_mobile, null);
			getActivity().setContentView(v);
		}
		((LeFrameFgActivity)LeRegisterByMobileFragment.this.getActivity()).initHead();
		((LeFrameFgActivity)LeRegisterByMobileFragment.this.getActivity()).btn_search.setVisibility(View.INVISIBLE);
		((LeFrameFgActivity)LeRegisterByMobileFragment.this.getActivity()).tv_head.setText("输入电话号码");
		((LeFrameFgActivity)getActivity()).btn_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Back on this first screen hands control to the host activity, asking it to show
				// fragment 1.
				fgInterface.changeFragment(FragmentId.LOGIN);
			}
		});
		final EditText mobileEt = (EditText) v.findViewById(R.id.reg_mobile);
		final Button next = (Button) v.findViewById(R.id.reg_mobile_next);
		next.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				mobile = mobileEt.getText().toString();
				// A number that passes Helper.validMobile is stored on user and a check-code
				// request is sent; the screen changes only later, when the reply reaches mHandler.
				if (Helper.validMobile(mobile)) {
					try {
						user.setMobile(mobile);
						getMessageHandler().sendGetCheckCodeMsg(mobile, 1);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					Helper.toast(getActivity(), "请正确填写号码!");
				}
			}
		});
		// Next starts disabled and is toggled only by the watcher below.
		next.setEnabled(false);
		mobileEt.addTextChangedListener(new TextWatcher() {
			int location = 0;
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {
				location = mobileEt.getSelectionStart();
				if (location == 0) {
					next.setEnabled(false);
				}
			}
			@Override
			public void afterTextChanged(Editable s) {
				// The state follows the text length after each edit, not the cursor position:
				// eleven digits enable next; deleting one disables it again.
				location = mobileEt.length();
				if (location == 11) {
					next.setEnabled(true);
				} else {
					next.setEnabled(false);
				}
			}
		});
		return v;
	}
	/**
	 * Builds the code-entry screen as the activity's content view, starts the resend countdown at
	 * once and points the back button at the number screen.
	 */
	private void input_code(final LayoutInflater inflater, final ViewGroup container){
		view = lInflater.inflate(R.layout.le_activity_register_code, null);
		getActivity().setContentView(view);
		((LeFrameFgActivity)LeRegisterByMobileFragment.this.getActivity()).initHead();
		((LeFrameFgActivity)LeRegisterByMobileFragment.this.getActivity()).btn_search.setVisibility(View.INVISIBLE);
		((LeFrameFgActivity)LeRegisterByMobileFragment.this.getActivity()).tv_head.setText("输入验证码");
		((LeFrameFgActivity)getActivity()).btn_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				input_mobile(inflater,container,false);
			}
		});
		final EditText codeEt = (EditText) view.findViewById(R.id.reg_code);
		final Button next = (Button) view.findViewById(R.id.reg_code_next);
		next.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				String code = codeEt.getText().toString();
				// An empty code only raises a toast; a filled one is stored on user and the
				// password screen follows.
				if (!"".equals(code)) {
					user.setCode(code);
					input_psw(inflater, container);
				} else {
					Helper.toast(getActivity(), "请输入验证码！");
				}
			}
		});
		next.setEnabled(false);
		codeEt.addTextChangedListener(new TextWatcher() {
			int location = 0;
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {
				location = codeEt.getSelectionStart();
				if (location == 0) {
					next.setEnabled(false);
				}
			}
			@Override
			public void afterTextChanged(Editable s) {
				location = codeEt.length();
				// Same length rule as the number screen, with six as the required length.
				if (location == 6) {
					next.setEnabled(true);
				} else {
					next.setEnabled(false);
				}
			}
		});
		
		// Both text views act as the resend link: clicking either one resends the code to the
		// stored mobile and restarts the countdown.
		final TextView t_view1 = (TextView) view.findViewById(R.id.reg_count1);
		final TextView t_view2 = (TextView) view.findViewById(R.id.reg_count2);
		t_view1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					getMessageHandler().sendGetCheckCodeMsg(mobile,1);
					timer(60000,t_view1,t_view2);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		t_view2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					getMessageHandler().sendGetCheckCodeMsg(mobile,1);
					timer(60000, t_view1, t_view2);
				} catch (JSONException e) {
					e.printStackTrace();
					}
				}
			});
			// The links stay unclickable until the countdown started on the next line finishes.
			t_view1.setClickable(false);
			t_view2.setClickable(false);
			timer(60000,t_view1,t_view2);
	}
	/**
	 * Counts down num ms, cancelling a countdown still running. Each one-second tick keeps both
	 * views unclickable and writes the remaining whole seconds into view1; with 59500 ms left it
	 * shows 59, since the integer division truncates. onFinish restores the prompt text and makes
	 * both views clickable again.
	 */
	private void timer(int num,final TextView view1,final TextView view2) {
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
		cdt.start();
	}
	
	/**
	 * Builds the password screen; its back button returns to the code screen, which restarts the
	 * resend countdown.
	 */
	private void input_psw(LayoutInflater inflater, ViewGroup container) {
		view = lInflater.inflate(R.layout.le_activity_register_psw, null);
		getActivity().setContentView(view);
		((LeFrameFgActivity)LeRegisterByMobileFragment.this.getActivity()).initHead();
		((LeFrameFgActivity)LeRegisterByMobileFragment.this.getActivity()).btn_search.setVisibility(View.INVISIBLE);
		((LeFrameFgActivity)LeRegisterByMobileFragment.this.getActivity()).tv_head.setText("输入密码");
		((LeFrameFgActivity)getActivity()).btn_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				input_code(inflater,container);
			}
		});
		final EditText pswEt = (EditText) view.findViewById(R.id.reg_psw);
		final EditText nicknameEt = (EditText) view.findViewById(R.id.reg_nkname);
		final Button commit = (Button) view.findViewById(R.id.reg_commit_2);
		commit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				password = pswEt.getText().toString();
				nickname = nicknameEt.getText().toString();
				// An empty nickname falls back to the mobile number and is written back into the
				// field so the user sees what will be sent.
				if ("".equals(nickname)) {
					nickname = user.getMobile();
					user.setNickname(nickname);
					nicknameEt.setText(nickname);
				}
				user.setNickname(nickname);
				user.setPassword(password);
				// The mobile number doubles as the account name for this registration type.
				user.setAccount(user.getMobile());
				
				try {
					getMessageHandler().sendGetRegisterMsg_1(regtype,user);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		commit.setEnabled(false);
		pswEt.addTextChangedListener(new TextWatcher() {
			int location = 0;
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {
				location = pswEt.getSelectionStart();
				if (location == 0) {
					commit.setEnabled(false);
				}
			}
			@Override
			public void afterTextChanged(Editable s) {
				location = pswEt.length();
				// Unlike the other screens, any length of six or more enables commit.
				if (location >= 6) {
					commit.setEnabled(true);
				} else {
					commit.setEnabled(false);
				}
			}
		});
	}

	/**
	 * Receives replies posted by LeMessageHandler on the looper of the thread that constructed
	 * this fragment.
	 */
	public Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case LeMessageHandler.REGISTERBYMOB: {
					LeMessageHandler.LoginResp loginResp = getMessageHandler().parseLoginResp(msg);
					// On success the returned account replaces the shared user, is marked with
					// login status 1 and saved, and the main activity is started while this screen
					// is still there.
					if (loginResp.perrcode == 0) {
						Helper.toast(LeReaderData.getInstance().context, "恭喜你！注册成功！");
						LeReaderData.getInstance().user = loginResp.account;
						LeReaderData.getInstance().user.setLoginStatus(1);
						LeReaderData.getInstance().user.save(LeReaderData.getInstance().context);
						if (getActivity() != null) {
							Intent intent = new Intent (getActivity(),LeMainFgActivity.class);
							startActivity(intent);
						}
					} else {
						// A server message, when present, is shown in place of the generic failure
						// text.
						if (loginResp.perrmsg != null && loginResp.perrmsg.length() > 0) {
							Helper.toast(LeReaderData.getInstance().context, loginResp.perrmsg);
						} else {
							Helper.toast(LeReaderData.getInstance().context, "注册失败，请稍后再试下吧！");
						}
					}
				} break;
				case LeMessageHandler.GETCHECKCODE: {
					// A reply to a screen that is gone changes nothing.
					if (getActivity() == null) break;
					LeMessageHandler.LoginResp checkmsg = getMessageHandler().parseCheckcodeResp(msg);
					// Code 0 advances to the code screen, 1 and 2 only raise toasts, and any other
					// value does nothing.
					if (checkmsg.perrcode == 0) {
						Helper.toast(LeRegisterByMobileFragment.this.getActivity(), "验证码发送成功！");
						// A resend from the code screen keeps that screen as it is.
						if (getActivity().findViewById(R.id.reg_code) == null)
							input_code(inflater,container);
					} else if(checkmsg.perrcode == 1){
						Helper.toast(LeRegisterByMobileFragment.this.getActivity(), "号码已存在！");
					} else if(checkmsg.perrcode == 2){
						Helper.toast(LeRegisterByMobileFragment.this.getActivity(), "已经发送，请超时后再试！");
					}
					break;
				}
			}
			super.handleMessage(msg);
		}
	};
	/**
	 * Created on first use so that every request shares one instance bound to mHandler.
	 */
	LeMessageHandler getMessageHandler() {
		if (messageHandler == null) {
			messageHandler = new LeMessageHandler(mHandler);
		}
		return messageHandler;
	}
	/**
	 * The host activity must implement LeFragmenInterface; otherwise attaching fails with a
	 * ClassCastException.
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

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (cdt != null) cdt.cancel();
	}
}
