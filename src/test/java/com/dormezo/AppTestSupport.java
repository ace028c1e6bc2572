package com.dormezo;

import android.app.Application;

import com.dormezo.reader.data.LeReaderData;
import com.dormezo.reader.db.ConfigDao;
import com.dormezo.reader.db.DBHelper;

import java.io.File;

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
		app.onCreate();
		DBHelper.releaseInstance();
		DBHelper.setContext(app);
		new ConfigDao(DBHelper.getInstance().getSqldb()).updatesettingdata(server.root());
		return server;
	}
}
