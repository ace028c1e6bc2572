/*
 * Builds the user-center tab of the main screen. It shows the nickname and a gender-based avatar
 * from the shared LeReaderData user, and turns taps into login, logout, password reset, feedback,
 * sharing, an about dialog or a hidden server-address setting. onCreateView wires every view, and
 * onResume repaints the account row from the current login state, because login happens in a
 * separate LeFrameFgActivity started with a "flg" extra that picks the FragmentId to show. Logout
 * changes local state first and then asks the server through LeMessageHandler, whose replies reach
 * mHandler. A run of quick taps on one label, counted by the click listener, delay() and handler
 * together, reveals the setting entry.
 */
package com.dormezo.reader.main;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dormezo.reader.LeMessageHandler;
import com.dormezo.reader.R;
import com.dormezo.reader.data.LeReaderData;
import com.dormezo.reader.fragment.FragmentId;
import com.dormezo.reader.login.LeLoginFragment;
import com.dormezo.util.Helper;
import com.dormezo.view.CircularImage;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;

/**
 * @Description
 * 主页面底部 用户管理模块的Fragment
 * 负责用户登录信息的展示 以及各种操作 登录 修改密码 注销 系统软件介绍 意见反馈 
 */
public class LeUserCenterFragment extends Fragment {

	public static LeFrameFgActivity self;//该Fragment的Activity
	public FragmentManager fm;//Fragment管理器
	public TextView nickname;//昵称
	public CircularImage cover_user_photo;//头像框
	private Button account;//账号按钮
	private TextView reset_pwd;//修改密码
	private TextView setting;//设置
	private View view;//界面
	/**
	 * Taps in the current run. It is reset to 1 when a tap comes more than interval ms after the
	 * previous one, and to 0 after the run is judged.
	 */
	private int count = 0;//被点击的次数(Setting控件只有被连续点击次数>=4时才出现)
	/**
	 * Time in ms of the previous tap. Starting at 0 makes the first tap always start a new run.
	 */
	private long firstTime = 0;//上次点击的时间
	private Handler handler;//处理连续点击计时结束后产生的消息
	/**
	 * Both the largest gap in ms between taps of one run and the quiet time after the last tap
	 * before the run is judged.
	 */
	private long interval = 500;//时间间隔
	/**
	 * Replaced on every tap by delay(), so only the latest task and timer stay scheduled.
	 */
	private TimerTask task;//TimerTask
	private Timer delayTimer; //计时器
	public LeMessageHandler messageHandler = null;//和服务器交互的消息句柄
	public TextView onclicktv;

	/**
	 *Called to have the fragment instantiate its user interface view.This is optional.
	 */
	@SuppressLint("HandlerLeak")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.le_fragment_user, container, false);
		fm = getActivity().getSupportFragmentManager();
		onclicktv = (TextView) view.findViewById(R.id.fg_click);

		onclicktv.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				long secondTime = System.currentTimeMillis();
				// If two clicks interval greater than interval, reset count
				if (secondTime - firstTime <= interval) {
					count++;
				} else {
					count = 1;
				}
				// Restarts the quiet-time timer so the count is judged only after taps stop. For
				// example, taps at 0, 300, 700 and 1100 ms give counts 1 to 4, and the timer fires
				// at 1600 ms and sees 4.
				delay();
				firstTime = secondTime;// Update firstTime
			}
		});
		//关于设置按钮，连续点击一定次数之后setting出现,并弹出提示
		handler = new Handler() {
			// Runs on the thread that created it in onCreateView, so the timer thread never
			// touches views. A run of 2 or 3 taps only resets the count.
			public void handleMessage(Message msg) {
				if (count == 1) {
					System.out.println(count);
				} else if (count >= 4) {
					setting.setVisibility(View.VISIBLE);
					Toast.makeText(getActivity(),
							"您连续点击" + count + "次，已为您打开开发设置选项",
							Toast.LENGTH_LONG).show();
				}
				// Stops the timer thread that just fired, since delay() makes a new Timer for the
				// next run.
				delayTimer.cancel();
				count = 0;
				super.handleMessage(msg);
			}
		};

		/**
		 * 个人账号相关初始化
		 */
		nickname = (TextView) view.findViewById(R.id.fg_tv_us_name);

		// Read once at creation; onResume repaints these views after login state changes
		// elsewhere.
		String usernick = LeReaderData.getInstance().user.getNickname();
		nickname.setText(usernick);
		
		cover_user_photo = (CircularImage) view
				.findViewById(R.id.fg_cover_user_photo);
		
		// Gender 1 gets the face drawable; any other value gets the girl drawable.
		if(LeReaderData.getInstance().user.getGender() == 1)
			cover_user_photo.setImageResource(R.drawable.face);
		else 
			cover_user_photo.setImageResource(R.drawable.girl);

		cover_user_photo.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (LeReaderData.getInstance().user.isLogin()) {
					Intent intent = new Intent(getActivity(),
							LeFrameFgActivity.class);
					intent.putExtra("flg", FragmentId.CHECKINFO);
					startActivity(intent);
				} else {
					Helper.toast(getActivity(), "请先登录");
				}
			}

		});

		/**
		 * 登录注销按钮
		 */
		account = (Button) view.findViewById(R.id.fg_account);
		account.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {

				// Both login and logout need the network; offline taps only show a toast and
				// change nothing.
				if ((Helper.isNetworkConnected(getActivity()))) {

					if (LeReaderData.getInstance().user.isLogin()) {
						// Local state is cleared and saved before the server is told. A
						// JSONException from save or sendLogoutMsg is only printed, and the steps
						// before it have already run.
						try {
							/**
							 * 将账号的登陆状态更改，
							 */
							account.setText("登    录");
							nickname.setText("未登录");
							LeReaderData.getInstance().user
									.setLoginStatus(0);
							LeReaderData.getInstance().user.setSid("");
							LeReaderData.getInstance().user
									.save(getActivity().getApplicationContext());

							/** 退出qq */
							if (LeLoginFragment.mTencent != null) {
								LeLoginFragment.mTencent
										.logout(getActivity());
							}

							/* 隐藏修改密码 */
							reset_pwd.setVisibility(View.GONE);

							// getMessageHandler() routes replies to mHandler, whose LOGOUT case
							// confirms the logout.
							getMessageHandler().sendLogoutMsg();

						} catch (JSONException e) {
							e.printStackTrace();
						}

					} else {
						// Not logged in: opens LeFrameFgActivity on the login fragment; onResume
						// updates this screen on return.
						Intent intent = new Intent(getActivity(),
								LeFrameFgActivity.class);

						intent.putExtra("flg", FragmentId.LOGIN);

						startActivity(intent);
					}

				} else {

					Toast.makeText(getActivity(), "请检查您的网络连接", Toast.LENGTH_SHORT)
							.show();
				}

			}
		});

		/**
		 * 设置相关初始化
		 */
		setting = (TextView) view.findViewById(R.id.fg_setting);
		// Stays hidden until four or more quick taps on onclicktv reveal it.
		setting.setVisibility(View.GONE);
		// This and the following entries share mylistener, which switches on the view id.
		setting.setOnClickListener(mylistener);

		TextView about = (TextView) view.findViewById(R.id.fg_aboutus);
		about.setOnClickListener(mylistener);

		TextView share = (TextView) view.findViewById(R.id.fg_share);
		share.setOnClickListener(mylistener);

		reset_pwd = (TextView) view.findViewById(R.id.fg_reset_pwd);
		reset_pwd.setOnClickListener(mylistener);
		
		TextView feedback = (TextView) view.findViewById(R.id.fg_tv_feedback);
		feedback.setOnClickListener(mylistener);

		return view;
	}

	/**
	 * Called when the Fragment is visible to the user. 根据账号状态确定显示的状态
	 */
	@Override
	public void onResume() {
		super.onResume();

		// Logged in: relabels the button for logout, refreshes avatar and nickname, and shows
		// password reset.
		if (LeReaderData.getInstance().user.isLogin() == true) {

			account.setText("注    销");

			if (LeReaderData.getInstance().user.getGender() == 1)
				cover_user_photo.setImageResource(R.drawable.face);
			else 
				cover_user_photo.setImageResource(R.drawable.girl);

			String usernick = LeReaderData.getInstance().user.getNickname();
			nickname.setText(usernick);

			reset_pwd.setVisibility(View.VISIBLE);

		} else if (LeReaderData.getInstance().user.getLoginStatus() == 0) {
			account.setText("登    录");
			nickname.setText("未登录");
			reset_pwd.setVisibility(View.GONE);
		}

	}

	/**
	 * 获取和服务器交互的消息句柄，首次调用时创建
	 * @return
	 */
	LeMessageHandler getMessageHandler() {
		// Created on first use and then reused, so every request from this fragment reports to the
		// same mHandler.
		if (messageHandler == null) {
			messageHandler = new LeMessageHandler(mHandler);
		}
		return messageHandler;
	}

	/**
	 * 每次点击后重新计时，间隔时间内没有新的点击才处理点击次数，达到4击时打开开发设置选项
	 */
	private void delay() {
		// Cancelling the old task and timer before scheduling means only the last tap of a run
		// triggers handler.
		if (task != null) {
			task.cancel();
		}
		task = new TimerTask() {
			@Override
			public void run() {
				// An empty message moves the count check from the timer thread to handler's
				// thread.
				Message message = new Message();
				handler.sendMessage(message);

			}
		};
		if (delayTimer != null) {
			delayTimer.cancel();
		}
		delayTimer = new Timer();
		// Fires once, interval ms after this tap.
		delayTimer.schedule(task, interval);
	}

	/**
	 * 关于对话框
	 */
	public class AboutDialog extends AlertDialog {
		/**
		 * Reads the label and versionName by parsing this app's own package file. If that parse
		 * returns null, the dialog gets no icon, title or content view.
		 */
		public AboutDialog(Context context) {
			super(context);

			View view = getLayoutInflater().inflate(R.layout.le_about, null);

			String path = getActivity().getApplicationContext()
					.getPackageResourcePath();
			PackageManager pm = getActivity().getPackageManager();
			PackageInfo info = pm
					.getPackageArchiveInfo(path, PackageManager.GET_ACTIVITIES);

			if (info != null) {
				ApplicationInfo appInfo = info.applicationInfo;
				String appName = pm.getApplicationLabel(appInfo).toString();
				String version = info.versionName; // 得到版本信息

				setIcon(R.drawable.lereader);
				setTitle(appName + "\r" + version); // 设置标题
				setView(view); // 装入自定义View
			}
		}
	}

	/**
	 * 系统交互消息处理句柄 用于处理应用程序和平台的数据交互
	 */
	@SuppressLint("HandlerLeak")
	public Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Repeats the logged-out labels and status 0 already set in the click handler, and
			// tells the user; all other codes are ignored.
			case LeMessageHandler.LOGOUT: {
				Helper.toast(getActivity(), "注销成功！");
				account.setText("登    录");
				nickname.setText("未登录");

				LeReaderData.getInstance().user
						.setLoginStatus(0);
				break;
			}
			default: {
				break;
			}
			}
			super.handleMessage(msg);
		}
	};
	
	
	/**
	 * 监听控件的按钮事件
	 */
	OnClickListener mylistener = new OnClickListener() {

		@Override
		public void onClick(View v) {

			switch (v.getId()) {
			// Reset password and feedback are gated on login: they open LeFrameFgActivity with the
			// matching FragmentId, or else prompt the user to log in.
			case R.id.fg_reset_pwd: {
				if (LeReaderData.getInstance().user.isLogin()) {

					Intent it = new Intent(getActivity(),
							LeFrameFgActivity.class);

					it.putExtra("flg", FragmentId.RESETPWD);
					startActivity(it);

				} else
					Helper.toast(getActivity(), "请先登录");
			}
				break;

			case R.id.fg_share: {
				
				String shareNote = "乐阅读，乐此不彼、尽情阅读，一键下载图书到本地，让你随时随地自由畅读。带上乐阅读，让我们来一次愉快的阅读体验，一场说走就走的心灵旅行吧,这个链接 ";
				// The shared text is the fixed note, then apkDownloadUrl from LeReaderData, then a
				// closing phrase; a chooser lets the user pick the target app.
				String downloadUrl = LeReaderData.getInstance().apkDownloadUrl;

				String destination = " ";
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.putExtra(Intent.EXTRA_TEXT, shareNote + downloadUrl
						+ " 就能下载" + destination);
				sendIntent.setType("text/plain");
				startActivity(Intent.createChooser(sendIntent,
						getResources().getText(R.string.send_to)));

			}
				break;

			case R.id.fg_aboutus: {

				new AboutDialog(getActivity()).show();

			}
				break;

			case R.id.fg_tv_feedback:
			{   
				if(LeReaderData.getInstance().user.isLogin())
				{
					Intent it = new Intent(getActivity(),
							LeFrameFgActivity.class);

					it.putExtra("flg", FragmentId.FEEDBACK);
					startActivity(it);
				}else 
					Helper.toast(getActivity(), "请先登录");
			}
				break;

			case R.id.fg_setting: {
				final EditText tx = new EditText(getActivity());
				// The edit box starts with the stored server address from configDao.
				tx.setText(LeReaderData.getInstance().shelfData.configDao.getsettingdata());
				new AlertDialog.Builder(getActivity())
						.setTitle("请输入服务器地址")
						.setIcon(android.R.drawable.ic_dialog_info).setView(tx)
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								//清空书架
								LeReaderData.getInstance().shelfData.clearShelf();
								
								//设置服务器URL
								String url = tx.getText().toString();
								// Saves the typed text as it is and also sets AppRootUrl. The
								// restart toast matters because values built from AppRootUrl
								// earlier, such as LeWapConnectFragment's start URL, keep the old
								// address.
								LeReaderData.getInstance().shelfData.configDao
										.updatesettingdata(url);
								LeReaderData.getInstance().AppRootUrl = url;
								Helper.toast(getActivity(), "重启应用，新设置生效");
							}
						}).setNegativeButton("取消", null).show();
			}
				break;

			default:
				break;

			}
		}
	};
	
	
	/**
	 * Re-invokes only onCreate with no saved state; it does not rebuild the views made in
	 * onCreateView.
	 */
	public void refresh()
	{
		onCreate(null);
	}
}
