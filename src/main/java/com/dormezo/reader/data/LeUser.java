/*
 * The account of the person using the app, as the server's login reply gives it. save and load
 * keep it in SharedPreferences, so a login lasts across restarts.
 */
package com.dormezo.reader.data;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The fields match the keys of save and load one to one. Strings start empty and numbers start at
 * zero, so a user that was never saved or loaded reads as logged out.
 */
public class LeUser {
	/**
	 * Name of the SharedPreferences file that save and load both use.
	 */
	private static final String PREFS = "le_user";

	private String account = "";
	private String nickname = "";
	private String name = "";
	private String email = "";
	private String mobile = "";
	private String password = "";
	private String code = "";
	private String sid = "";
	private int gender;
	private int userid;
	private int sid_expire;
	private int loginStatus;
	private int status;
	private long loginTime;

	/**
	 * Only a loginStatus of 1 counts as logged in; 0, the default, and any other value do not.
	 */
	public boolean isLogin() {
		return loginStatus == 1;
	}

	public void save(Context context) {
		// Mode 0 is Context.MODE_PRIVATE.
		SharedPreferences.Editor ed = context.getSharedPreferences(PREFS, 0).edit();
		ed.putString("account", account);
		ed.putString("nickname", nickname);
		ed.putString("name", name);
		ed.putString("email", email);
		ed.putString("mobile", mobile);
		ed.putString("password", password);
		ed.putString("code", code);
		ed.putString("sid", sid);
		ed.putInt("gender", gender);
		ed.putInt("userid", userid);
		ed.putInt("sid_expire", sid_expire);
		ed.putInt("loginStatus", loginStatus);
		ed.putInt("status", status);
		ed.putLong("loginTime", loginTime);
		// commit writes before it returns, so a load straight afterwards reads these values.
		ed.commit();
	}

	/**
	 * Each key that was never saved falls back to the value its field starts with, so on a fresh
	 * install load leaves the object as it was built.
	 */
	public void load(Context context) {
		SharedPreferences sp = context.getSharedPreferences(PREFS, 0);
		account = sp.getString("account", "");
		nickname = sp.getString("nickname", "");
		name = sp.getString("name", "");
		email = sp.getString("email", "");
		mobile = sp.getString("mobile", "");
		password = sp.getString("password", "");
		code = sp.getString("code", "");
		sid = sp.getString("sid", "");
		gender = sp.getInt("gender", 0);
		userid = sp.getInt("userid", 0);
		sid_expire = sp.getInt("sid_expire", 0);
		loginStatus = sp.getInt("loginStatus", 0);
		status = sp.getInt("status", 0);
		loginTime = sp.getLong("loginTime", 0);
	}

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getSid() {
		return sid;
	}

	public void setSid(String sid) {
		this.sid = sid;
	}

	public int getGender() {
		return gender;
	}

	public void setGender(int gender) {
		this.gender = gender;
	}

	public int getUserid() {
		return userid;
	}

	public void setUserid(int userid) {
		this.userid = userid;
	}

	public void setSid_expire(int sid_expire) {
		this.sid_expire = sid_expire;
	}

	public int getLoginStatus() {
		return loginStatus;
	}

	public void setLoginStatus(int loginStatus) {
		this.loginStatus = loginStatus;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setLoginTime(long loginTime) {
		this.loginTime = loginTime;
	}
}
