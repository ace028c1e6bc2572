package com.dormezo;

import android.app.Application;

import com.dormezo.reader.data.LeReaderData;
import com.dormezo.reader.db.ConfigDao;
import com.dormezo.reader.db.DBHelper;

import org.robolectric.RuntimeEnvironment;

/**
 * Each test starts from a fresh process state: the app's singletons are dropped, the Application
 * starts again, and the server setting (the ledata row "url") points at this machine before any
 * screen starts.
 */
public class AppTestSupport {
	public static void freshApp(String serverRoot) {
		Application app = RuntimeEnvironment.getApplication();
		LeReaderData.self = null;
		app.onCreate();
		DBHelper.releaseInstance();
		DBHelper.setContext(app);
		new ConfigDao(DBHelper.getInstance().getSqldb()).updatesettingdata(serverRoot);
	}
}
