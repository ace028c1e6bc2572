/*
 * Lets the signed-in user send free-text feedback. The button builds a LeFeedBack from the typed
 * text plus the name, email, mobile and user id of the shared LeReaderData user. It sends it
 * through a lazily built LeMessageHandler, then returns to LeMainFgActivity. mHandler receives
 * messages on the main thread and shows a thank-you toast for message code 109.
 */
package com.dormezo.reader.login;

import android.annotation.SuppressLint;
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

import com.dormezo.reader.LeBaseActivity;
import com.dormezo.reader.LeMessageHandler;
import com.dormezo.reader.R;
import com.dormezo.reader.data.LeFeedBack;
import com.dormezo.reader.data.LeReaderData;
import com.dormezo.reader.main.LeMainFgActivity;
import com.dormezo.util.Helper;

public class LeFeedBackFragment extends Fragment {
	private View view;
	EditText help_feedback = null;
	public LeMessageHandler messageHandler = null;

	/**
	 * Only message code 109 is acted on; other codes go straight to the base handleMessage.
	 */
	@SuppressLint("HandlerLeak")
	public Handler mHandler = new Handler() {
		public void handleMessage(Message msg) { 
			switch (msg.what) {
			case LeMessageHandler.GETFEEDBACK:
				Helper.toast(LeReaderData.getInstance().context, "信息发送成功，感谢您的反馈");
				break;
			}

			super.handleMessage(msg);
		};
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.le_fragment_feedback, container, false);
		Button but_help_feedback = (Button) view
				.findViewById(R.id.fg_but_help_feedback);
		((LeBaseActivity) this.getActivity()).initHead();
		((LeBaseActivity) this.getActivity()).btn_search
				.setVisibility(View.INVISIBLE);
		((LeBaseActivity) this.getActivity()).tv_head.setText("意见反馈");
		((LeBaseActivity) this.getActivity()).btn_back
				.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View arg0) {
						Intent intent = new Intent(getActivity(),LeMainFgActivity.class);
						startActivity(intent);
					}
				});

		// Kept as a field so the click listener reads the text as it is at click time.
		help_feedback = (EditText) view.findViewById(R.id.fg_fb_etcontent);
		but_help_feedback.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				int userId = LeReaderData.getInstance().user.getUserid();
				LeFeedBack feedBack = new LeFeedBack();
				feedBack.setName(LeReaderData.getInstance().user.getName());
				feedBack.setEmail(LeReaderData.getInstance().user.getEmail());
				feedBack.setMobile(LeReaderData.getInstance().user.getMobile());
				feedBack.setUserId(userId);
				feedBack.setContent(help_feedback.getText().toString());
				// Exceptions from sending are printed, and the screen stays with the text. Otherwise
				// the toast and navigation below run right after the call, without waiting for a
				// 109 reply.
				try {
					getMessageHandler().sendFeedBackMsg(feedBack);
				} catch (Exception e) { 
					e.printStackTrace();
					return;
				}

				Helper.toast(getActivity(), "信息发送成功，感谢您的反馈");
				
				Intent intent = new Intent(getActivity(),LeMainFgActivity.class);
				startActivity(intent);
			}
		});
		return view;
	}

	/**
	 * Creates the LeMessageHandler on the first call, around mHandler, and returns that same
	 * instance afterwards.
	 */
	LeMessageHandler getMessageHandler() {
		if (messageHandler == null) {
			messageHandler = new LeMessageHandler(mHandler);
		}
		return messageHandler;
	}

}
