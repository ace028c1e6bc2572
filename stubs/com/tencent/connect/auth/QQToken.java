/*
 * Stand-in for the QQ sign-in SDK (not the real SDK): the token of one authorization.
 */
package com.tencent.connect.auth;

public class QQToken {
	public final String accessToken;
	public final String openId;

	public QQToken(String accessToken, String openId) {
		this.accessToken = accessToken;
		this.openId = openId;
	}
}
