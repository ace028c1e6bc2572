/*
 * Small static helpers shared by the screens: field checks, hashing, time formats, files, toasts
 * and the network state.
 */
package com.dormezo.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Helper {

	/**
	 * Lower-case hex MD5 of the UTF-8 bytes; passwords travel to the server in this form.
	 */
	public static String Md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	// 11 digits starting with 1
	public static boolean validMobile(String mobile) {
		return mobile != null && mobile.matches("1\\d{10}");
	}

	/**
	 * Type 1 allows letters, digits and underscores; type 2 allows Chinese characters as well.
	 */
	public static boolean StringFilter(String text, int type) {
		String regex = (type == 2) ? "[A-Za-z0-9_\u4e00-\u9fa5]*" : "[A-Za-z0-9_]*";
		return text != null && text.matches(regex);
	}

	public static boolean emailFilter(String email) {
		return email != null && email.matches("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+");
	}

	/**
	 * True when at least the given number of seconds have passed since lastTime (in ms).
	 */
	public static boolean Time_interval(long lastTime, int seconds) {
		return System.currentTimeMillis() - lastTime >= seconds * 1000L;
	}

	// milliseconds as mm:ss
	public static String changeTime(int ms) {
		int seconds = ms / 1000;
		return String.format("%02d:%02d", seconds / 60, seconds % 60);
	}

	public static String longToString(long time, String pattern) throws ParseException {
		return new SimpleDateFormat(pattern).format(new Date(time));
	}

	public static long stringToLong(String text, String pattern) throws ParseException {
		return new SimpleDateFormat(pattern).parse(text).getTime();
	}

	public static void deleteFile(String path) {
		if (path != null) {
			File file = new File(path);
			if (file.exists()) {
				file.delete();
			}
		}
	}

	public static void toast(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
