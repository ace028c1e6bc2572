/*
 * Shows the signed-in user's profile read-only. Account, nickname, name, email, mobile and gender
 * are read from the shared LeReaderData user each time the view is created. It also rewrites the
 * host activity's header: search is hidden, the title is set, and back opens LeMainFgActivity.
 * onAttach must run first so the Edit button can hand off to the host's changeFragment with
 * RESETINFO.
 */
package com.dormezo.reader.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.dormezo.reader.LeBaseActivity;
import com.dormezo.reader.LeMessageHandler;
import com.dormezo.reader.R;
import com.dormezo.reader.data.LeReaderData;
import com.dormezo.reader.data.LeUser;
import com.dormezo.reader.main.LeMainFgActivity;

public class LeCheckInfoFragment extends Fragment {
	public LeMessageHandler messageHandler = null;
	private View v;
	private String nickname;
	private String realname;
	private String email;
	private int gender;
	private String mobile;

	private LeUser user = new LeUser();
	private long lastClickTime = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Inflated without attaching, since the fragment manager adds the returned view itself.
		// The header calls after it cast the host to LeBaseActivity and run initHead before
		// touching btn_search, tv_head and btn_back.
		v = inflater.inflate(R.layout.le_fragment_checkinfo, container, false);

		((LeBaseActivity) this.getActivity()).initHead();
		((LeBaseActivity) this.getActivity()).btn_search
				.setVisibility(View.GONE);
		((LeBaseActivity) this.getActivity()).tv_head.setText("个人信息");
		((LeBaseActivity) this.getActivity()).btn_back
				.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View arg0) {
						// Back starts a new LeMainFgActivity rather than popping this fragment.
						Intent intent = new Intent(LeCheckInfoFragment.this
								.getActivity(), LeMainFgActivity.class);
						startActivity(intent);
					}
				});

		TextView account = (TextView) v.findViewById(R.id.fg_new_account);
		TextView nickname = (TextView) v.findViewById(R.id.fg_new_nickname);
		TextView realname = (TextView) v.findViewById(R.id.fg_new_realname);
		TextView email = (TextView) v.findViewById(R.id.fg_new_email);
		TextView gender = (TextView) v.findViewById(R.id.fg_new_gender);
		TextView mobile = (TextView) v.findViewById(R.id.fg_new_mobile);
		account.setText(LeReaderData.getInstance().user.getAccount());
		nickname.setText(LeReaderData.getInstance().user.getNickname());
		realname.setText(LeReaderData.getInstance().user.getName());
		email.setText(LeReaderData.getInstance().user.getEmail());
		mobile.setText(LeReaderData.getInstance().user.getMobile());
		// Gender code 1 shows male and 2 shows female; any other value, such as 0, shows not
		// filled in.
		if (LeReaderData.getInstance().user.getGender() == 1) {
			gender.setText("男");
		} else if (LeReaderData.getInstance().user.getGender() == 2) {
			gender.setText("女");
		} else {
			gender.setText("未填写");
		}

		Button edit = (Button) v.findViewById(R.id.fg_edit);
		edit.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// fgInterface was set in onAttach, which the framework calls before onCreateView,
				// so it is non-null by the time this button can be clicked.
				fgInterface.changeFragment(FragmentId.RESETINFO);
			}
		});

		return v;
	}

	private LeFragmenInterface fgInterface;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The host must implement LeFragmenInterface; a failed cast is rethrown with the
			// activity's toString in the message.
			fgInterface = (LeFragmenInterface) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnHeadlineSelectedListener");
		}
	}

}
