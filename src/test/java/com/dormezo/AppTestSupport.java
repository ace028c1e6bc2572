package com.dormezo;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.dormezo.media.MediaFragment;
import com.dormezo.reader.data.LeReaderData;
import com.dormezo.reader.db.ConfigDao;
import com.dormezo.reader.db.DBHelper;
import com.dormezo.reader.main.LeFrameFgActivity;
import com.dormezo.reader.main.LeMainFgActivity;
import com.dormezo.util.Helper;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import server.LeReaderServer;

/**
 * Each test starts from a fresh process state: the app's singletons are dropped, the Application
 * starts again, and the server setting (the ledata row "url") points at a server stand-in on this
 * machine before any screen starts.
 */
public class AppTestSupport {
	public static LeReaderServer startServerAndApp() throws Exception {
		LeReaderServer server = LeReaderServer.start(0, new File("stubs/server"));
		Application app = RuntimeEnvironment.getApplication();
		LeReaderData.self = null;
		if (LeReaderData.player != null && LeReaderData.player.mediaPlayer != null) {
			LeReaderData.player.mediaPlayer.reset(); // the last test's player falls silent
		}
		LeReaderData.releasePlayerInstance();
		MediaFragment.playing = false;
		MediaFragment.firstPlay = true;
		app.onCreate();
		DBHelper.releaseInstance();
		DBHelper.setContext(app);
		new ConfigDao(DBHelper.getInstance().getSqldb()).updatesettingdata(server.root());
		return server;
	}

	public static LeMainFgActivity startMain() {
		return Robolectric.buildActivity(LeMainFgActivity.class).setup().get();
	}

	public static LeFrameFgActivity startFrame(int flg) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), LeFrameFgActivity.class);
		intent.putExtra("flg", flg);
		return Robolectric.buildActivity(LeFrameFgActivity.class, intent).setup().get();
	}

	/** Runs what the main looper has, until the condition holds (replies come from other threads). */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(20);
		}
		fail("timed out waiting");
	}

	/** Types as a person does, so the cursor ends after the text. */
	public static void type(Activity activity, int id, String text) {
		EditText field = (EditText) activity.findViewById(id);
		field.setText("");
		field.append(text);
	}

	public static void click(Activity activity, int id) {
		View view = activity.findViewById(id);
		view.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Calls the server stand-in as the app does, for the state that a test starts from. */
	public static JSONObject api(LeReaderServer server, String name, JSONObject params, String sid)
			throws Exception {
		JSONObject request = new JSONObject().put("rname", name).put("rparams", params);
		if (sid != null) {
			request.put("rsid", sid);
		}
		HttpURLConnection http = (HttpURLConnection) new URL(server.root() + "api/lereader/p1/index").openConnection();
		http.setDoOutput(true);
		OutputStream out = http.getOutputStream();
		out.write(URLEncoder.encode(request.toString(), "UTF-8").getBytes("UTF-8"));
		out.close();
		InputStream in = http.getInputStream();
		String reply = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		in.close();
		return new JSONObject(reply);
	}

	public static JSONObject register(LeReaderServer server, String account, String password, String mobile)
			throws Exception {
		return api(server, "register", new JSONObject().put("regtype", "account").put("account", account)
				.put("password", Helper.Md5(password)).put("mobile", mobile), null);
	}

	/** Logs the app's user in as the login screen does with the server's reply. */
	public static void login(LeReaderServer server, String account, String password) throws Exception {
		JSONObject data = api(server, "login", new JSONObject().put("regtype", "account")
				.put("account", account).put("password", Helper.Md5(password)), null)
				.getJSONObject("presp").getJSONObject("pdata");
		LeReaderData.getInstance().RSID = data.getString("sid");
		LeReaderData.getInstance().user.setSid(data.getString("sid"));
		LeReaderData.getInstance().user.setUserid(data.getInt("userid"));
		LeReaderData.getInstance().user.setAccount(account);
		LeReaderData.getInstance().user.setMobile(data.getString("mobile"));
		LeReaderData.getInstance().user.setLoginStatus(1);
	}
}
