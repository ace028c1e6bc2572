/*
 * Lets the logged-in user change the password. The commit click requires both fields to be
 * non-empty and, if Helper.Time_interval allows it for the last send time, sends the new and old
 * passwords through a LeMessageHandler bound to mHandler. mHandler handles the RESETPWD reply: on
 * success it stores new_pwd in the shared user, saves it and opens LeMainFgActivity.
 */
package com.dormezo.reader.login;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.dormezo.reader.LeBaseActivity;
import com.dormezo.reader.LeMessageHandler;
import com.dormezo.reader.R;
import com.dormezo.reader.data.LeReaderData;
import com.dormezo.reader.fragment.FragmentId;
import com.dormezo.reader.fragment.LeFragmenInterface;
import com.dormezo.reader.main.LeMainFgActivity;
import com.dormezo.util.Helper;

import org.json.JSONException;

/**
 * Fragment use to reset user's password
 */
public class LeResetPwdFragment extends Fragment {

	private LeFragmenInterface fgInterface;
	public LeMessageHandler messageHandler = null;

	private View rootView = null;

	private String new_pwd;
	private String old_pwd;
	private EditText new_pwdEt;
	private EditText old_pwdEt;
	/**
	 * Time of the last request sent; set only when a request actually goes out.
	 */
	long lastClickTime = 0;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.le_fragment_resetpwd, container, false);

		old_pwdEt = (EditText) rootView.findViewById(R.id.old_pswEt);
		new_pwdEt = (EditText) rootView.findViewById(R.id.new_pswEt);

		((LeBaseActivity) getActivity()).initHead();
		((LeBaseActivity) getActivity()).btn_search.setVisibility(View.INVISIBLE);
		((LeBaseActivity) getActivity()).tv_head.setText("请修改密码");
		((LeBaseActivity) getActivity()).btn_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Back leaves by starting LeMainFgActivity rather than switching fragments.
				Intent intent = new Intent(getActivity(), LeMainFgActivity.class);
				startActivity(intent);
				
			}
		});
		
		Button psw_commit = (Button) rootView.findViewById(R.id.psw_commit);
		psw_commit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				old_pwd = old_pwdEt.getText().toString();
				new_pwd = new_pwdEt.getText().toString();
				
				// The old password is checked first, so when both fields are empty only the
				// old-password toast appears.
				if(old_pwd.length() == 0){
					Helper.toast(getActivity(), "旧密码不能为空");
				}else{
					if(new_pwd.length() == 0){
						Helper.toast(getActivity(), "新密码不能为空");
					}else{
						// Empty fields return before this gate, so they never update
						// lastClickTime.
						if(Helper.Time_interval(lastClickTime, 2)){
							lastClickTime = System.currentTimeMillis();
							try {
								getMessageHandler().sendResetPwdMsg(new_pwd, old_pwd);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				}
			}
		});
		return rootView;
	}

	@SuppressLint("HandlerLeak")
	public Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// GETCHECKCODE is received but ignored.
			case LeMessageHandler.GETCHECKCODE: {
			}
				break;
			case LeMessageHandler.RESETPWD: {
				String strResp = (String) msg.obj;
				System.out.println(strResp);
				LeMessageHandler.LoginResp loginResp = getMessageHandler().parseLoginResp(msg);

				// With pret 1, perrcode 0 saves the new password, 1 shows a failure toast, 2 shows
				// a wrong-old-password toast and other codes do nothing; with any other pret, only
				// perrcode 1000 is handled, going back to login with the server's message.
				if (loginResp.pret == 1) {
					if (loginResp.perrcode == 0) {
						System.out.println("perrcode====" + loginResp.perrcode);
						// Takes the password from the new_pwd field set by the last commit click,
						// not from the reply.
						LeReaderData.getInstance().user.setPassword(new_pwd);
						LeReaderData.getInstance().user.save(getActivity());
						Helper.toast(getActivity(), "恭喜你！修改成功！");
						Intent intent=new Intent(getActivity(),LeMainFgActivity.class);
						startActivity(intent);
					} else if (loginResp.perrcode == 1) {
						Helper.toast(getActivity(), "修改失败，请稍后再试下吧！");
					} else if (loginResp.perrcode == 2) {
						Helper.toast(getActivity(), "原密码错误，请重新输入！");
					}
				} else {
					switch (loginResp.perrcode) {
					case 1000:// back to the login fragment
						fgInterface.changeFragment(FragmentId.LOGIN);
						Helper.toast(getActivity(), loginResp.perrmsg);
						break;
					default:
						break;
					}
				}
			}
				break;
			default:
				break;
			}

			super.handleMessage(msg);
		}
	};

	/**
	 * Created on first use and bound to mHandler, so the RESETPWD reply is delivered here.
	 */
	LeMessageHandler getMessageHandler() {
		if (messageHandler == null) {
			messageHandler = new LeMessageHandler(mHandler);
		}
		return messageHandler;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// Keeps the host for fragment navigation; a host that is not a LeFragmenInterface
			// makes attach fail with a ClassCastException.
			fgInterface = (LeFragmenInterface) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnHeadlineSelectedListener");
		}
	}

}
