/*
 * Drives the login, registration, password and profile screens with Robolectric against a local
 * LeReaderServer, checking toasts, which screen starts next, the user saved on the device and what
 * the server then accepts. LeFrameFgActivity is started with an flg extra that picks its screen: 1
 * login, 2 password change, 3 profile, 4 feedback, 5 and 6 registration by account and by mobile,
 * 7 password recovery. Server state is read back through api, with code turning a reply into its
 * perrcode text.
 */
package com.dormezo.reader.login;

import static com.dormezo.AppTestSupport.api;
import static com.dormezo.AppTestSupport.click;
import static com.dormezo.AppTestSupport.login;
import static com.dormezo.AppTestSupport.register;
import static com.dormezo.AppTestSupport.startFrame;
import static com.dormezo.AppTestSupport.startMain;
import static com.dormezo.AppTestSupport.type;
import static com.dormezo.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dormezo.AppTestSupport;
import com.dormezo.reader.R;
import com.dormezo.reader.data.LeReaderData;
import com.dormezo.reader.data.LeUser;
import com.dormezo.reader.main.LeFrameFgActivity;
import com.dormezo.reader.main.LeMainFgActivity;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import server.LeReaderServer;

@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {
	private LeReaderServer server;
	private LeMainFgActivity main;

	@Before
	public void setUp() throws Exception {
		server = AppTestSupport.startServerAndApp();
		main = startMain();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Each call takes the next recorded start off the queue, so a polled check sees each start
	 * once.
	 */
	private static Intent next(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}

	private static LeUser savedUser() {
		// Reads what LeUser.save stored, so checks see what would survive a restart, not the
		// in-memory user.
		LeUser user = new LeUser();
		user.load(RuntimeEnvironment.getApplication());
		return user;
	}

	@Test
	public void logsInWithAnAccountOrAMobileAndSyncsTheShelf() throws Exception {
		register(server, "reader1", "secret1", "13800000001");
		final LeFrameFgActivity frame = startFrame(1);

		// The empty-field checks happen before any request, so their toasts are asserted without
		// waiting.
		click(frame, R.id.fg_log_submit);
		assertTrue(ShadowToast.showedToast("用户名不能为空!"));
		type(frame, R.id.fg_account, "reader1");
		click(frame, R.id.fg_log_submit);
		assertTrue(ShadowToast.showedToast("密码不能为空!"));
		// The account name is checked, not the password.
		type(frame, R.id.fg_account, "reader 1");
		type(frame, R.id.fg_password, "secret1");
		click(frame, R.id.fg_log_submit);
		assertTrue(ShadowToast.showedToast("用户名不正确"));
		type(frame, R.id.fg_account, "reader1");

		type(frame, R.id.fg_password, "wrong1");
		click(frame, R.id.fg_log_submit);
		// A wrong password fails on the server: a failure toast and the server's message show, and
		// the user stays logged out.
		waitFor(() -> ShadowToast.showedToast("登录失败!"));
		assertTrue(ShadowToast.showedToast("密码错误"));
		assertFalse(LeReaderData.getInstance().user.isLogin());

		Thread.sleep(2100); // a second login is sent only 2 s after the last
		// The registered mobile works as the login name, and the saved account is still the
		// registered name.
		type(frame, R.id.fg_account, "13800000001");
		type(frame, R.id.fg_password, "secret1");
		click(frame, R.id.fg_log_submit);
		waitFor(() -> {
			Intent started = next(frame);
			return started != null && started.getComponent().getClassName().equals(LeMainFgActivity.class.getName());
		});
		assertTrue(LeReaderData.getInstance().user.isLogin());
		assertTrue(savedUser().isLogin());
		assertEquals("reader1", savedUser().getAccount());
		// The anchor leaving its initial value shows a shelf sync ran after the login.
		waitFor(() -> !"20010101020305".equals(LeReaderData.getInstance().shelfData.configDao.getanchor()));
	}

	private static boolean started(Activity from, Class<?> screen) {
		Intent intent = next(from);
		return intent != null && intent.getComponent().getClassName().equals(screen.getName());
	}

	private static String code(JSONObject reply) throws Exception {
		// Reads perrcode under presp only, so a reply carrying just perror would throw here.
		return String.valueOf(reply.getJSONObject("presp").getInt("perrcode"));
	}

	private String loginCode(String account, String password) throws Exception {
		// Logs in through the API without the screens, the password hashed by Helper.Md5; "0"
		// means accepted and "2" a wrong password, as recoverFrom shows.
		return code(api(server, "login", new JSONObject().put("regtype", "account").put("account", account)
				.put("password", com.dormezo.util.Helper.Md5(password)), null));
	}

	@Test
	public void logsInWithQqThroughTheSignInStandInAndLoginVerify() throws Exception {
		final LeFrameFgActivity frame = startFrame(1);
		// Each sign-in label must appear exactly once and be visible.
		for (String word : new String[] { "QQ登录", "微博登录" }) {
			ArrayList<View> shown = new ArrayList<View>();
			frame.getWindow().getDecorView().findViewsWithText(shown, word, View.FIND_VIEWS_WITH_TEXT);
			assertTrue(word, shown.size() == 1 && shown.get(0).isShown());
		}
		click(frame, R.id.fg_image_qq);
		waitFor(() -> started(frame, LeMainFgActivity.class));
		assertTrue(LeReaderData.getInstance().user.isLogin());
		String account = LeReaderData.getInstance().user.getAccount();
		// A QQ sign-in logs in with an account named with the qq_ prefix and saves it.
		assertTrue(account.startsWith("qq_"));
		assertTrue(savedUser().isLogin());

		// The same QQ user comes back as the same account, though each sign-in has a new token.
		final LeFrameFgActivity again = startFrame(1);
		click(again, R.id.fg_image_qq);
		waitFor(() -> started(again, LeMainFgActivity.class));
		assertEquals(account, LeReaderData.getInstance().user.getAccount());
	}

	@Test
	public void registersByAccount() throws Exception {
		final LeFrameFgActivity frame = startFrame(5);
		type(frame, R.id.fg_accountET, "newreader");
		type(frame, R.id.fg_passwordET, "pass123");
		type(frame, R.id.fg_mobileET, "13800000005");
		click(frame, R.id.fg_reg_commit);
		waitFor(() -> started(frame, LeMainFgActivity.class));
		// The toast and the saved user show registering also logged in; the later login shows the
		// server kept the password.
		assertTrue(ShadowToast.showedToast("恭喜你！注册成功！"));
		assertTrue(savedUser().isLogin());
		assertEquals("newreader", savedUser().getAccount());
		assertEquals("0", loginCode("newreader", "pass123"));
	}

	/** Types the text with a slip in its third character, then mends the slip there. */
	private static void typeAndCorrect(Activity screen, int id, String text) {
		// Example: for 12345 the field first holds 12045, then index 2 becomes 3 again; a 0 in
		// that place slips to 1, so the typed text always differs.
		String slip = text.charAt(2) == '0' ? "1" : "0";
		type(screen, id, text.substring(0, 2) + slip + text.substring(3));
		EditText field = (EditText) screen.findViewById(id);
		field.setSelection(3);
		field.getText().replace(2, 3, text.substring(2, 3));
	}

	/**
	 * The three steps of registering by mobile, in the activity or in the frame's fragment; with
	 * leave, the screen is left before the server answers.
	 */
	private void registerByMobile(final Activity screen, String mobile, Runnable leave) throws Exception {
		typeAndCorrect(screen, R.id.reg_mobile, mobile);
		assertTrue(screen.findViewById(R.id.reg_mobile_next).isEnabled());
		click(screen, R.id.reg_mobile_next);
		// The code field appears only after the server answers the number step, so it is polled
		// for.
		waitFor(() -> screen.findViewById(R.id.reg_code) != null);
		// The server gives back the code it issued for this number, and it is typed with a slip as
		// well.
		typeAndCorrect(screen, R.id.reg_code, server.verifyCode(mobile));
		assertTrue(screen.findViewById(R.id.reg_code_next).isEnabled());
		click(screen, R.id.reg_code_next);
		type(screen, R.id.reg_psw, "pass123");
		type(screen, R.id.reg_nkname, "小读者");
		if (leave == null) {
			click(screen, R.id.reg_commit_2);
			waitFor(() -> started(screen, LeMainFgActivity.class));
		} else {
			// Clicked and left at once, so the reply arrives after the screen is torn down and
			// only the saved user can show it was handled.
			screen.findViewById(R.id.reg_commit_2).performClick();
			leave.run();
			waitFor(() -> savedUser().isLogin());
		}
		assertTrue(savedUser().isLogin());
		assertEquals(mobile, savedUser().getMobile());
		assertEquals("小读者", savedUser().getNickname());
		// The mobile and chosen password log in once registration ends.
		assertEquals("0", code(api(server, "login", new JSONObject().put("regtype", "mobile")
				.put("account", mobile).put("password", com.dormezo.util.Helper.Md5("pass123")), null)));
	}

	@Test
	public void registersByMobileInItsActivity() throws Exception {
		registerByMobile(Robolectric.buildActivity(LeRegisterByMobileActivity.class).setup().get(), "13800000006", null);
	}

	@Test
	public void registersByMobileInTheFrame() throws Exception {
		registerByMobile(startFrame(6), "13800000007", null);
	}

	private static ActivityController<LeFrameFgActivity> frameController(int flg) {
		// The controller is returned so the caller can destroy the screen while a request is still
		// out.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), LeFrameFgActivity.class).putExtra("flg", flg);
		return Robolectric.buildActivity(LeFrameFgActivity.class, intent).setup();
	}

	@Test
	public void aRegistrationAnsweredAfterTheScreenIsGoneStillLogsIn() throws Exception {
		final ActivityController<LeFrameFgActivity> byMobile = frameController(6);
		registerByMobile(byMobile.get(), "13800000015", () -> byMobile.pause().stop().destroy());

		ActivityController<LeFrameFgActivity> byAccount = frameController(5);
		LeFrameFgActivity frame = byAccount.get();
		type(frame, R.id.fg_accountET, "gonereader");
		type(frame, R.id.fg_passwordET, "pass123");
		type(frame, R.id.fg_mobileET, "13800000016");
		frame.findViewById(R.id.fg_reg_commit).performClick();
		// The account registration is left the same way, and its saved user must still appear.
		byAccount.pause().stop().destroy();
		waitFor(() -> "gonereader".equals(savedUser().getAccount()));
		assertTrue(savedUser().isLogin());
	}

	@Test
	public void recoversALostPasswordInItsActivity() throws Exception {
		register(server, "forgetful", "oldpass1", "13800000008");
		final LeFindPwdActivity screen = Robolectric.buildActivity(LeFindPwdActivity.class).setup().get();
		typeAndCorrect(screen, R.id.reg_mobile, "13800000008");
		assertTrue(screen.findViewById(R.id.reg_mobile_next).isEnabled());
		click(screen, R.id.reg_mobile_next);
		waitFor(() -> screen.findViewById(R.id.fpwd_code) != null);
		recoverFrom(screen, "13800000008");
	}

	@Test
	public void recoversALostPasswordInTheFrame() throws Exception {
		register(server, "forgetful", "oldpass1", "13800000009");
		final LeFrameFgActivity screen = startFrame(7);
		typeAndCorrect(screen, R.id.fpwd_mobile, "13800000009");
		assertTrue(screen.findViewById(R.id.fpwd_mobile_next).isEnabled());
		click(screen, R.id.fpwd_mobile_next);
		waitFor(() -> screen.findViewById(R.id.fpwd_code) != null);
		recoverFrom(screen, "13800000009");
	}

	@Test
	public void backOnTheRecoveryCodeStepShowsThePhoneStepAgain() throws Exception {
		register(server, "forgetful", "oldpass1", "13800000014");
		final LeFrameFgActivity screen = startFrame(7);
		type(screen, R.id.fpwd_mobile, "13800000014");
		click(screen, R.id.fpwd_mobile_next);
		waitFor(() -> screen.findViewById(R.id.fpwd_code) != null);
		// Back on the code step drops it and shows the phone step with its header, instead of
		// leaving the screen.
		click(screen, R.id.back);
		assertNull(screen.findViewById(R.id.fpwd_code));
		assertTrue(screen.findViewById(R.id.fpwd_mobile).isShown());
		assertEquals("输入电话号码", ((TextView) screen.findViewById(R.id.tv_head)).getText().toString());
	}

	private void recoverFrom(final Activity screen, String mobile) throws Exception {
		typeAndCorrect(screen, R.id.fpwd_code, server.verifyCode(mobile));
		assertTrue(screen.findViewById(R.id.fpwd_code_next).isEnabled());
		click(screen, R.id.fpwd_code_next);
		type(screen, R.id.fpwd_psw, "newpass1");
		type(screen, R.id.fpwd_cpwd, "newpass2");
		click(screen, R.id.fpwd_commit);
		// Mismatched passwords are refused before sending, so the toast shows at once.
		assertTrue(ShadowToast.showedToast("两次密码不一致！"));
		type(screen, R.id.fpwd_cpwd, "newpass1");
		click(screen, R.id.fpwd_commit);
		waitFor(() -> {
			Intent intent = next(screen);
			// Success leads to the login frame, flg 1.
			return intent != null && intent.getIntExtra("flg", 0) == 1
					&& intent.getComponent().getClassName().equals(LeFrameFgActivity.class.getName());
		});
		assertEquals("0", loginCode("forgetful", "newpass1"));
		// The old password now gets code 2, the wrong-password code.
		assertEquals("2", loginCode("forgetful", "oldpass1"));
	}

	@Test
	public void viewsTheProfileAndSendsOnlyTheChangedFields() throws Exception {
		register(server, "profiler", "secret1", "13800000010");
		login(server, "profiler", "secret1");
		final LeFrameFgActivity frame = startFrame(3);
		assertEquals("profiler", ((TextView) frame.findViewById(R.id.fg_new_account)).getText().toString());
		assertEquals("未填写", ((TextView) frame.findViewById(R.id.fg_new_gender)).getText().toString());
		click(frame, R.id.fg_edit);
		type(frame, R.id.fg_new_nicknameEt, "新昵称");
		type(frame, R.id.fg_new_emailEt, "reader@example.com");
		click(frame, R.id.fg_info_commit);
		waitFor(() -> ShadowToast.showedToast("恭喜你！修改成功！"));
		assertEquals("新昵称", savedUser().getNickname());
		assertEquals("reader@example.com", savedUser().getEmail());
		JSONObject stored = api(server, "login", new JSONObject().put("regtype", "account").put("account", "profiler")
				.put("password", com.dormezo.util.Helper.Md5("secret1")), null).getJSONObject("presp").getJSONObject("pdata");
		assertEquals("新昵称", stored.getString("nickname"));
		assertEquals("reader@example.com", stored.getString("email"));
		assertEquals("13800000010", stored.getString("mobile"));
		// The name stays empty and the mobile keeps its registered value: fields not edited are
		// left as they were.
		assertEquals("", stored.getString("name"));
		// After saving, the screen returns to the profile view, whose nickname view is polled for.
		waitFor(() -> frame.findViewById(R.id.fg_new_nickname) != null);
		assertEquals("新昵称", ((TextView) frame.findViewById(R.id.fg_new_nickname)).getText().toString());
	}

	@Test
	public void changesThePasswordAndAnEndedSessionLeadsToTheLogin() throws Exception {
		register(server, "changer", "secret1", "13800000011");
		login(server, "changer", "secret1");
		final LeFrameFgActivity frame = startFrame(2);
		type(frame, R.id.old_pswEt, "nottheone");
		type(frame, R.id.new_pswEt, "secret2");
		click(frame, R.id.psw_commit);
		waitFor(() -> ShadowToast.showedToast("原密码错误，请重新输入！"));

		// The wrong old password above was refused by the server with its own toast.
		Thread.sleep(2100); // the screen sends again only 2 s after the last
		type(frame, R.id.old_pswEt, "secret1");
		click(frame, R.id.psw_commit);
		waitFor(() -> ShadowToast.showedToast("恭喜你！修改成功！"));
		assertEquals("0", loginCode("changer", "secret2"));

		// Ending the session on the server makes the next change get code 1000, and the frame
		// turns to the login screen.
		api(server, "logout", new JSONObject(), LeReaderData.getInstance().RSID);
		Thread.sleep(2100);
		type(frame, R.id.old_pswEt, "secret2");
		type(frame, R.id.new_pswEt, "secret3");
		click(frame, R.id.psw_commit);
		waitFor(() -> frame.findViewById(R.id.fg_log_submit) != null);
	}

	@Test
	public void sendsFeedbackThatTheServerKeeps() throws Exception {
		register(server, "critic", "secret1", "13800000012");
		login(server, "critic", "secret1");
		LeFrameFgActivity frame = startFrame(4);
		type(frame, R.id.fg_fb_etcontent, "希望增加夜间模式");
		click(frame, R.id.fg_but_help_feedback);
		waitFor(() -> server.feedbacks().size() == 1);
		// The server keeps the content and the id of the logged-in user.
		assertEquals("希望增加夜间模式", server.feedbacks().get(0).getString("content"));
		assertEquals(String.valueOf(LeReaderData.getInstance().user.getUserid()),
				server.feedbacks().get(0).getString("userid"));
	}

	@Test
	public void logsOutFromTheUserCenter() throws Exception {
		register(server, "leaver", "secret1", "13800000013");
		login(server, "leaver", "secret1");
		final String sid = LeReaderData.getInstance().RSID;
		// The app starts again with the saved user.
		LeReaderData.getInstance().user.save(main);
		// Clearing the singleton makes the restarted main screen rebuild it from the saved user.
		LeReaderData.self = null;
		main = startMain();
		click(main, R.id.usercenter);
		assertEquals("注    销", ((Button) main.findViewById(R.id.fg_account)).getText().toString());
		click(main, R.id.fg_account);
		waitFor(() -> ShadowToast.showedToast("注销成功！"));
		assertFalse(savedUser().isLogin());
		assertEquals("登    录", ((Button) main.findViewById(R.id.fg_account)).getText().toString());
		// After logout the old session id is refused with code 1000.
		assertEquals(1000, api(server, "edit_password", new JSONObject(), sid).getJSONObject("perror").getInt("perrcode"));
	}
}
