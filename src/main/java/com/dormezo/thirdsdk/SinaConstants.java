/*
 * Holds the Sina OAuth 2.0 sign-in settings: the app key, the redirect page and the requested
 * scopes, which concatenation joins into one comma-separated string with no spaces.
 */
package com.dormezo.thirdsdk;

public interface SinaConstants {
	/** 应用的 APP_KEY */
	public static final String APP_KEY = "YOUR_SINA_APP_KEY";
	
	/** 授权回调页 */
	public static final String REDIRECT_URL = "http://www.sina.com";
	
	/**
	 * OAuth2.0 授权时请求的 Scope 权限，多个权限用逗号分隔。
	 */
	public static final String SCOPE = 
			"email,"
			+ "direct_messages_read,"
			+ "direct_messages_write,"
			+ "friendships_groups_read,"
			+ "friendships_groups_write,"
			+ "statuses_to_me_read,"
			+ "follow_app_official_microblog,"
			+ "invitation_write";
}
