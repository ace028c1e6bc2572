/*
 * Shows the stored user's profile for editing and sends only the fields that differ from it. The
 * commit click validates each changed field, fills the reused user object and sends it through a
 * LeMessageHandler bound to mHandler. The reply comes back to mHandler, which on success copies
 * the edited values into the stored user, saves it and switches to CHECKINFO. The edited values
 * are kept in fields shared by the click and the reply, so the reply applies whatever the last
 * commit read.
 */
package com.dormezo.reader.login;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.dormezo.reader.LeBaseActivity;
import com.dormezo.reader.LeMessageHandler;
import com.dormezo.reader.R;
import com.dormezo.reader.data.LeReaderData;
import com.dormezo.reader.data.LeUser;
import com.dormezo.reader.fragment.FragmentId;
import com.dormezo.reader.fragment.LeFragmenInterface;
import com.dormezo.util.Helper;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;

/**
 * Fragment use to reset user info
 */
public class LeResetInfoFragment extends Fragment {

	private LeFragmenInterface fgInterface;

	public LeMessageHandler messageHandler = null;

	private View rootView = null;

	/**
	 * Every field of this payload is overwritten on each commit click, so nothing carries over
	 * from an earlier submission.
	 */
	private LeUser user = new LeUser();
	
	/**
	 * Values read at the last commit click, copied into the stored user only when the server
	 * confirms.
	 */
	private String nickname, realname, email, mobile;
	private int gender;
	/**
	 * Time of the last request actually sent, checked through Helper.Time_interval.
	 */
	private long lastClickTime = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.le_fragment_editinfo, container, false);

		TextView account = (TextView) rootView.findViewById(R.id.fg_new_accountEt);
		final EditText nicknameEt = (EditText) rootView.findViewById(R.id.fg_new_nicknameEt);
		final EditText realnameEt = (EditText) rootView.findViewById(R.id.fg_new_realnameEt);
		final EditText emailEt = (EditText) rootView.findViewById(R.id.fg_new_emailEt);
		final EditText mobileEt = (EditText) rootView.findViewById(R.id.fg_new_mobileEt);
		final RadioGroup gender_group = (RadioGroup) rootView.findViewById(R.id.fg_gender);
		RadioButton male = (RadioButton) rootView.findViewById(R.id.fg_male);
		RadioButton female = (RadioButton) rootView.findViewById(R.id.fg_female);
		
		account.setText(LeReaderData.getInstance().user.getAccount());
		nicknameEt.setText(LeReaderData.getInstance().user.getNickname());
		realnameEt.setText(LeReaderData.getInstance().user.getName());
		emailEt.setText(LeReaderData.getInstance().user.getEmail());
		mobileEt.setText(LeReaderData.getInstance().user.getMobile());

		((LeBaseActivity) getActivity()).initHead();
		((LeBaseActivity) getActivity()).btn_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				fgInterface.changeFragment(FragmentId.CHECKINFO);
			}
		});

		// A stored gender other than 1 or 2 shows as male with gender 1, so a stored 0, for
		// example, is sent as a change to 1 even if the user touches nothing.
		if (LeReaderData.getInstance().user.getGender() == 1) {
			male.setChecked(true);
			gender = 1;
		}else {
			if(LeReaderData.getInstance().user.getGender() == 2){
			female.setChecked(true);
			gender = 2;
			}else{
				male.setChecked(true);
				gender = 1;
			}
		}

		// Keeps gender in step with the radio buttons: 1 for male, 2 for female.
		gender_group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (checkedId == R.id.fg_male) {
					gender = 1;
				} else if (checkedId == R.id.fg_female) {
					gender = 2;
				}
			}
		});
		
		Button info_commit = (Button) rootView.findViewById(R.id.fg_info_commit);
		info_commit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				boolean check_nickname = true;
				boolean check_realname = true;
				boolean check_email = true;
				boolean check_mobile = true;
				nickname = nicknameEt.getText().toString();
				realname = realnameEt.getText().toString();
				email = emailEt.getText().toString();
				mobile = mobileEt.getText().toString();
				
				// unchanged fields are sent as empty / 0
				if (!nickname.equals(LeReaderData.getInstance().user.getNickname())) {
					// An invalid nickname is still put into user, but check_nickname stops the
					// send below, so it never reaches the server.
					if(!Helper.StringFilter(nickname, 2)){
						check_nickname = false;
						Helper.toast(getActivity(), "昵称只能由下划线、数字、字母和汉字组成");
					}
					user.setNickname(nickname);
				}else{
					user.setNickname("");
				}
				if (!realname.equals(LeReaderData.getInstance().user.getName())) {
					if(!Helper.StringFilter(realname, 2)){
						check_realname = false;
						Helper.toast(getActivity(), "真实姓名只能由下划线、数字、字母和汉字组成");
					}
					user.setName(realname);
				}else{
					user.setName("");
				}
				
				// 0 marks the gender as unchanged, as empty strings do for the text fields.
				if(gender != LeReaderData.getInstance().user.getGender()){
					user.setGender(gender);
				}else{
					user.setGender(0);
				}
				
				// A cleared mobile field is handled like an unchanged one and sends an empty
				// string.
				if (!mobile.equals(LeReaderData.getInstance().user.getMobile()) && !mobile.equals("")) {
					if(Helper.validMobile(mobile)){
						user.setMobile(mobile);
					}else{
						check_mobile = false;
						Helper.toast(getActivity(), "请填写正确的手机号码");
					}
				}else{
					user.setMobile("");
				}
				
				if (!email.equals(LeReaderData.getInstance().user.getEmail()) && !email.equals("")) {
					if(Helper.emailFilter(email)){
						user.setEmail(email);
					}else{
						check_email = false;
						Helper.toast(getActivity(), "邮箱格式错误");
					}
				}else{
					user.setEmail("");
				}
				// A failed check leaves lastClickTime as it was, so only requests that are really
				// sent move the time gate.
				if(Helper.Time_interval(lastClickTime, 2)){
				if(check_email && check_mobile && check_nickname && check_realname){
					lastClickTime = System.currentTimeMillis();
					try {
						// Serialization errors are only printed, and no toast is shown.
						getMessageHandler().sendResetInfoMsg(user);
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
				}
			}
		});
		return rootView;
	}

	/**
	 * Receives the reply that LeMessageHandler posts; only RESETNICKNAME is acted on.
	 */
	public Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case LeMessageHandler.RESETNICKNAME: {
				LeMessageHandler.LoginResp loginResp = getMessageHandler().parseLoginResp(msg);
				System.out.println(loginResp.perrcode);
				// With pret 1, perrcode 0 applies the edit, 1 shows a failure toast and other
				// codes do nothing; with any other pret, only perrcode 1000 is handled.
				if (loginResp.pret == 1) {
					if (loginResp.perrcode == 0) {
						// Nickname and real name are copied every time; when they were unchanged
						// they equal the stored values, so nothing changes.
						LeReaderData.getInstance().user.setNickname(nickname);
						LeReaderData.getInstance().user.setName(realname);
						// A cleared email or mobile was not sent, so the stored one stays.
						if (!email.equals("")) LeReaderData.getInstance().user.setEmail(email);
						LeReaderData.getInstance().user.setGender(gender);
						if (!mobile.equals("")) LeReaderData.getInstance().user.setMobile(mobile);
						LeReaderData.getInstance().user.save(getActivity());
						Helper.toast(getActivity(), "恭喜你！修改成功！");
						fgInterface.changeFragment(FragmentId.CHECKINFO);
					} else if (loginResp.perrcode == 1) {
						Helper.toast(getActivity(), "修改失败，请稍后再试下吧！");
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
	 * Created on first use and bound to mHandler, so replies reach this fragment.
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
			// Keeps the host for navigation; a host that is not a LeFragmenInterface makes attach
			// fail with a ClassCastException naming the activity.
			fgInterface = (LeFragmenInterface) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnHeadlineSelectedListener");
		}
	}
}
