/*
 * Stand-in for the QQ sign-in SDK (not the real SDK): an error handed to IUiListener.onError.
 */
package com.tencent.tauth;

public class UiError {
	public String errorDetail;

	public UiError(String errorDetail) {
		this.errorDetail = errorDetail;
	}
}
