/*
 * Runs a three-screen sign-up by mobile number inside one activity, swapping layouts rather than
 * starting new activities: input_mobile, then input_code, then input_psw. The shared user object
 * collects the mobile, check code, nickname, password and account as the screens advance. Requests
 * go out through getMessageHandler(), which is built around mHandler. Replies arrive in mHandler:
 * case 106 moves from the mobile screen to the code screen, and case 105 finishes registration and
 * opens the main activity. Back buttons step one screen backwards through the same methods.
 */
package com.dormezo.reader.login;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dormezo.reader.LeBaseActivity;
import com.dormezo.reader.LeMessageHandler;
import com.dormezo.reader.R;
import com.dormezo.reader.data.LeReaderData;
import com.dormezo.reader.data.LeUser;
import com.dormezo.reader.fragment.FragmentId;
import com.dormezo.reader.main.LeFrameFgActivity;
import com.dormezo.reader.main.LeMainFgActivity;
import com.dormezo.util.Helper;
import com.dormezo.util.Stepoff;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;

public class LeRegisterByMobileActivity extends LeBaseActivity {

	/**
	 * Sent with the user in sendGetRegisterMsg_1 as the registration type.
	 */
	private String regtype ="mobile";
	/**
	 * Filled in step by step across the screens, so leaving a screen keeps what was already
	 * stored, such as the mobile.
	 */
	private LeUser user= new LeUser();
	private String password;
	private String mobile;
	private String nickname;
	private View view;
	private LayoutInflater lInflater;
	private CountDownTimer cdt;
	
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
	
	/***
	 * 输入手机号码
	 */
	private void input_mobile()
	{
		// Each screen inflates a fresh layout, so every findViewById below resolves against the
		// new content view only.
		view = lInflater.inflate(R.layout.le_activity_register_mobile,
				null);
		setContentView(view);
		
        initHead();
		
		btn_search.setVisibility(View.INVISIBLE);
		
		final EditText mobileEt = (EditText)findViewById(R.id.reg_mobile);
		
		btn_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Backing out of the first screen starts LeFrameFgActivity with flg set to 1, not
				// a previous registration screen.
				Intent myIntent = new Intent(LeRegisterByMobileActivity.this,LeFrameFgActivity.class);
				myIntent.putExtra("flg", FragmentId.LOGIN);
				startActivity(myIntent);		
			}
		});
		
		tv_head.setText("输入电话号码");
		final Button next=(Button)findViewById(R.id.reg_mobile_next);
		next.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				
				// Kept in a field because the resend links on the code screen reuse it.
				mobile=mobileEt.getText().toString();
				
				// Passing validation only sends the request. The screen changes to input_code
				// later, when mHandler receives case 106 with perrcode 0.
				if(Helper.validMobile(mobile))
				{
					try {
						user.setMobile(mobile);
						getMessageHandler().sendGetCheckCodeMsg(mobile,1);			
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				else
				{
					Helper.toast(LeRegisterByMobileActivity.this, "请正确填写号码!");
				}
						
			}
		});
		// The button starts disabled, and the watcher below decides when it is enabled.
		next.setEnabled(false);
		mobileEt.addTextChangedListener(new TextWatcher() {
			int location=0;
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				location = mobileEt.getSelectionStart();
				if(location ==0)
				{
					next.setEnabled(false);
				}
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Enabling depends on the text length, not the cursor position: 11 digits enable
				// the button, wherever the last edit was made.
				location = mobileEt.length();
				if(location == 11)
				{
					next.setEnabled(true);
				}else
				{
					next.setEnabled(false);
				}
			}
		});
		
	}
	
	//输入验证码
	private void input_code()
	{
		view = lInflater.inflate(R.layout.le_activity_register_code,
				null);
		setContentView(view);
		
        initHead();
		
		btn_search.setVisibility(View.INVISIBLE);
		
		final EditText codeEt = (EditText)findViewById(R.id.reg_code);
		
		btn_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				
				// Rebuilds the mobile screen. The field starts empty, but user still holds the
				// earlier mobile.
				input_mobile();
				
			}
		});
		
		tv_head.setText("输入验证码");
		
		final Button next=(Button)findViewById(R.id.reg_code_next);
		
		next.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				String code_num = codeEt.getText().toString();
				// Only emptiness is checked here. The code is stored on user and sent later with
				// the registration, not verified on this screen.
				if(!"".equals(code_num))
				{
					user.setCode(code_num);
					input_psw();
				}
				else
				{
					Helper.toast(LeRegisterByMobileActivity.this, "请输入验证码！");
				}
			}
		});
		
		next.setEnabled(false);
		codeEt.addTextChangedListener(new TextWatcher() {
			int location=0;
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				location = codeEt.getSelectionStart();
				if(location ==0)
				{
					next.setEnabled(false);
				}
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				location = codeEt.length();
				// Same length rule as the mobile field: the button is enabled only with 6
				// characters.
				if(location == 6)
				{
					next.setEnabled(true);
				}else
				{
					next.setEnabled(false);
				}
			}
		});
		
		final TextView t_view1=(TextView)findViewById(R.id.reg_count1);
		final TextView t_view2=(TextView)findViewById(R.id.reg_count2);
		t_view1.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try {
					getMessageHandler().sendGetCheckCodeMsg(mobile,1);
					timer( 60000, t_view1, t_view2);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		t_view2.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try {
					getMessageHandler().sendGetCheckCodeMsg(mobile,1);
					timer( 60000, t_view1, t_view2);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		// Both resend links start unclickable, because a code was just requested before this
		// screen opened. The timer below unlocks them.
		t_view1.setClickable(false);
		t_view2.setClickable(false);
		timer( 60000, t_view1, t_view2);
		
	}
	
	/**
	 * Counts down num ms in one-second ticks, cancelling a countdown still running. Every tick
	 * keeps both views unclickable and writes the remaining whole seconds into view1. For example,
	 * 59999 ms left shows 59, because of integer division. onFinish restores view1's text and
	 * makes both views clickable again.
	 */
	private void timer(int num,final TextView view1,final TextView view2)
	{
		if (cdt != null) cdt.cancel();
		cdt = new CountDownTimer(num, 1000) {

            public void onTick(long millisUntilFinished) {
            	view1.setClickable(false);
            	view2.setClickable(false);
            	view1.setText(millisUntilFinished/1000+"秒后可");
            }

            public void onFinish() {
            	view1.setText("点击");
				view1.setClickable(true);
				view2.setClickable(true);
            }
        };
        cdt.start();
	}
	
	/**
	 * 设置昵称密码
	 */
	private void input_psw()
	{
		view = lInflater.inflate(R.layout.le_activity_register_psw,
				null);
		setContentView(view);
		
        initHead();
		
		btn_search.setVisibility(View.INVISIBLE);
		
		final EditText pswEt = (EditText)findViewById(R.id.reg_psw);
		final EditText nicknameEt = (EditText)findViewById(R.id.reg_nkname);
		
		btn_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				
				input_code();
				
			}
		});
		
		tv_head.setText("输入密码");
		
		final Button commit=(Button)findViewById(R.id.reg_commit_2);
		commit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				password=pswEt.getText().toString();
				nickname=nicknameEt.getText().toString();
				
				// An empty nickname falls back to the mobile number and is shown back in the
				// field. A user whose mobile is 13800000000 is registered with that value as
				// nickname and as account.
				if("".equals(nickname))
				{
					nickname =user.getMobile();
					user.setNickname(nickname);
					nicknameEt.setText(nickname);
				}
				user.setNickname(nickname);
				user.setPassword(password);
				// The account is always the mobile, whatever nickname was entered.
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
			int location=0;
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				location = pswEt.getSelectionStart();
				if(location ==0)
				{
					commit.setEnabled(false);
				}
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				location = pswEt.length();
				// The commit button turns on once the password has at least six characters.
				if(location >=6)
				{
					commit.setEnabled(true);
				}else
				{
					commit.setEnabled(false);
				}
			}
		});
	}
			
			
	public LeMessageHandler messageHandler = null;
		/**
		 * Receives parsed server replies: what 105 is the registration result and what 106 is the
		 * check-code result. super.handleMessage runs after every case.
		 */
		public Handler mHandler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case LeMessageHandler.REGISTERBYMOB: {
					LeMessageHandler.LoginResp resp1=getMessageHandler().parseLoginResp(msg);
					// On success, the returned account replaces the global user in LeReaderData,
					// is marked with login status 1, and is saved before the main activity opens.
					if(resp1.perrcode==0){
						Helper.toast(LeRegisterByMobileActivity.this, "恭喜你！注册成功！");
						
						LeReaderData.getInstance().user = resp1.account;
						// 保存账号信息
						LeReaderData.getInstance().user.setLoginStatus(1);
						LeReaderData.getInstance().user.save(LeRegisterByMobileActivity.this);
						
						Intent myIntent=new Intent(LeRegisterByMobileActivity.this,LeMainFgActivity.class);
						startActivity(myIntent);
					}
					else if(resp1.perrcode==1)
					{
						// Codes 1, 3 and 5 show the server's message as is. Any other non-zero
						// code shows the server message if it is non-empty, and the fixed failure
						// text otherwise.
						Helper.toast(LeRegisterByMobileActivity.this, resp1.perrmsg);
					}
					else if(resp1.perrcode==3)
					{
						Helper.toast(LeRegisterByMobileActivity.this, resp1.perrmsg);
					}
					else if(resp1.perrcode==5)
					{
						Helper.toast(LeRegisterByMobileActivity.this, resp1.perrmsg);
					}
					else
					{
                    if(resp1.perrmsg != null && resp1.perrmsg.length()>0){
                        Helper.toast(LeRegisterByMobileActivity.this, resp1.perrmsg);
                    }else
                    {
                    	Helper.toast(LeRegisterByMobileActivity.this, "注册失败，请稍后再试下吧！");
                    }
					}
					break;
				}
				case LeMessageHandler.GETCHECKCODE:
				{
					LeMessageHandler.LoginResp resp=getMessageHandler().parseCheckcodeResp(msg);
					// Only perrcode 0 advances to the code screen. Codes 1 and 2 show fixed texts,
					// and any other code is ignored with no feedback.
					if(resp.perrcode==0)
					{
						Helper.toast(LeRegisterByMobileActivity.this, "验证码发送成功！");

						// A resend from the code screen keeps that screen as it is.
						if (findViewById(R.id.reg_code) == null)
							input_code();
					}
					else if(resp.perrcode==1)
					{
						Helper.toast(LeRegisterByMobileActivity.this, "号码已存在！");
					}
					else if(resp.perrcode==2)
					{
						Helper.toast(LeRegisterByMobileActivity.this, "已经发送，请超时后再试！");
					}
					
					break;
				}
					

				default:
					break;
				}
				super.handleMessage(msg);
			}
		};

		/**
		 * Creates the LeMessageHandler once, on first use, and reuses it afterwards. It is first
		 * called from click handlers, after construction, so mHandler is already assigned when it
		 * is passed in.
		 */
		LeMessageHandler getMessageHandler() {
			if (messageHandler == null) {
				messageHandler = new LeMessageHandler(mHandler);
			}
			return messageHandler;
		}
		
	}
