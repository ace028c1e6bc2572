/*
 * Holds app-wide reader state in one lazily created instance: server base paths, the logged-in
 * user, the shelf, the book-opening plugin and the category list. It also keeps static
 * media-player slots that all screens share.
 */
package com.dormezo.reader.data;

import android.content.Context;
import android.media.MediaPlayer;

import com.dormezo.media.Player;
import com.dormezo.reader.LeMessageHandler;
import com.dormezo.reader.LePluginBase;
import com.dormezo.reader.db.ConfigDao;

import java.util.ArrayList;
import java.util.List;

public class LeReaderData {
	public String AppRootUrl = "http://203.0.113.10/lereader/";
	public String apkDownloadUrl = "http://203.0.113.10/lereader/download/client.html";

   public static String rpver = "1.0"; 
   public static String rcver = "CMC_i03_00.00.000";
   public static String rchannel = "00000000";
   public static int rKey =1000;
	
	public String ConfigPath;
	public String DataPath;
	public int bookid,itemid, bookItemid, searchbookid;
	public String sUrl, account, lastReadTime;
	public LePluginBase readBookPlugin = null;
	public LeUser user = new LeUser();
	public LeShelfData shelfData = null;
	public static LeReaderData self = null;

	public List<LeMessageHandler.Category> lstCategory = new ArrayList<LeMessageHandler.Category>();
	public String[] strbook;

	public int BackMainTabIndex = -1;
    public Context context;
    public ConfigDao configDao;
    public String RSID;

	public static Player player;
	public static int CurrentPosition;

	/**
	 * The instance is created on the first call and reused afterwards, so every caller shares the
	 * same user and shelf.
	 */
	public static LeReaderData getInstance() {
		if (self == null) {
			self = new LeReaderData();
		}
		return self;
	}

	public static MediaPlayer mediaPlayer;

	/**
	 * Only the first call's book builds the Player; later calls return that same Player whatever
	 * book they pass.
	 */
	public static Player getPlayerInstance(LeBook leBook) {
		if (player == null) {
			player = new Player(leBook);
		}
		return player;
	}
	/**
	 * Drops the shared reference so the next getPlayerInstance builds a new Player; this method
	 * always returns null.
	 */
	public static Player releasePlayerInstance() {
		if (player != null) {
			player = null;
		}
		return player;
	}
}
